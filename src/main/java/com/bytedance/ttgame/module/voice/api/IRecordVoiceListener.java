/*
 * Recording callbacks: start, volume, errors, second ticks, end of ticking, completion with its
 * length, and upload success.
 */
package com.bytedance.ttgame.module.voice.api;

public interface IRecordVoiceListener {
    void onStart();

    void onAudioVolume(double volume);

    void onError(int errorCode, String errorMsg);

    void onTick(long seconds);

    void onTickFinish();

    void onComplete(long seconds);

    void onUploadSuccess(VoiceInfo voiceInfo);
}
