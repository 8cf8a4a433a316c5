package com.bytedance.ttgame.module.voice.api;

public interface IUploadVoiceListener {
    /**
     * voiceId is the id under which the server now keeps the voice.
     */
    void onUploadSuccess(String voiceId);

    /**
     * Gets the failed result's code and message as they stand.
     */
    void onError(int errorCode, String errorDescription);
}
