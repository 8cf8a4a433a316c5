/*
 * Result of one translation: text, or an error code and message.
 */
package com.bytedance.ttgame.module.vtranslate.api;

public interface IVoiceTranslateListener {
    void onSuccess(String result);

    void onFail(int errorCode, String errorMsg);
}
