/*
 * Callbacks for init, for engine start, stop and error, for the record start, stop and cancel
 * outcomes, for partial text and volume, for a translated text, and for the final result as
 * success or as failure with a code.
 */
package com.bytedance.ttgame.module.asr.api;

/**
 * Events of the recognition engine and of the recording's upload.
 */
public interface ISpeechRecognitionListener {
    void initSuccess(String message);

    void initFiled(int errorCode, String errorMsg);

    void engineStart(String message);

    void engineStop(String message);

    void engineError(int errorCode, String errorMsg);

    void startRecordSuccess();

    void startRecordFailed(int errorCode, String errorMsg);

    void stopRecordSuccess();

    void stopRecordFailed(int errorCode, String errorMsg);

    void cancelRecordSuccess();

    void cancelRecordFailed(int errorCode, String errorMsg);

    void partialResult(String result, String voiceId);

    void volumeLevel(double volume);

    void translateResult(String result);

    void finalResultSuccess(ASRResult result);

    void finalResultFailed(ASRResult result, int errorCode, String errorMsg);
}
