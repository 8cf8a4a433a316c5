package com.bytedance.ttgame.module.vtranslate.api;

/**
 * Results come back through the listener, not as a return value.
 */
public interface IVoiceTranslateService {
    /**
     * Turns the voice with id vid into text in the current language.
     */
    void translate(String vid, IVoiceTranslateListener listener);
}
