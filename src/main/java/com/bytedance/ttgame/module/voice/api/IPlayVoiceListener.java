/*
 * Per-voice playback callbacks: download done, start, completion, and errors as a code and
 * message.
 */
package com.bytedance.ttgame.module.voice.api;

import java.io.File;

public interface IPlayVoiceListener {
    void onDownLoadSuccess(String voiceId, File file);

    void onStart(String voiceId);

    void onError(int errorCode, String errorMsg);

    void onComplete(String voiceId);
}
