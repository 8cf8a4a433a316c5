// Stand-in for the speech engine, which can't be had here (see SpeechEngineImpl).
package com.bytedance.speech.speechengine;

public interface SpeechEngine {
    /** A new engine handle. */
    long createEngine();

    void setOptionString(long handle, String key, String value);

    void setOptionInt(long handle, String key, int value);

    void setOptionBoolean(long handle, String key, boolean value);

    /** 0 on success, else an error code. */
    int initEngine(long handle);

    void setListener(SpeechListener listener);

    /** 0 when the directive is taken, else an error code. */
    int sendDirective(long handle, int directive, String data);

    interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }
}
