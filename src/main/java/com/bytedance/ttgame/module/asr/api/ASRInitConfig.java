/*
 * An immutable holder of what speech recognition init needs: the activity, the play mode, the
 * recognition listener and the playback listener; each field is set once in the constructor and
 * only read back.
 */
package com.bytedance.ttgame.module.asr.api;

import android.app.Activity;

import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;

public class ASRInitConfig {
    private final Activity activity;
    private final int playMode;
    private final ISpeechRecognitionListener initListener;
    private final IPlayVoiceListener playVoiceListener;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public ASRInitConfig(Activity activity, int playMode, ISpeechRecognitionListener initListener,
                         IPlayVoiceListener playVoiceListener) {
        this.activity = activity;
        this.playMode = playMode;
        this.initListener = initListener;
        this.playVoiceListener = playVoiceListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getPlayMode() {
        return playMode;
    }

    public ISpeechRecognitionListener getInitListener() {
        return initListener;
    }

    public IPlayVoiceListener getPlayVoiceListener() {
        return playVoiceListener;
    }
}
