/*
 * Mutable playback settings, a play mode and a listener, with setters that return the same
 * instance for chaining.
 */
package sdk.optional.voice;

import android.media.AudioManager;

/**
 * 播放配置信息封装，包括音频位置，播放回调接口等
 */
public class AudioPlayerConfig {
    private String filePath;
    /**
     * The player registers the proximity sensor only when the mode equals this MODE_NORMAL
     * default.
     */
    private int playMode = AudioManager.MODE_NORMAL;
    private AudioPlayerListener listener;


    @Override
    public String toString() {
        return "AudioPlayerConfig{" +
                "filePath='" + filePath + '\'' +
                ", playMode=" + playMode +
                ", mAudioPlayListener=" + listener +
                '}';
    }

    public AudioPlayerConfig setListener(AudioPlayerListener listener) {
        this.listener = listener;
        return this;
    }

    public AudioPlayerConfig setPlayMode(int mode) {
        this.playMode = mode;
        return this;
    }

    public AudioPlayerListener getListener() {
        return listener;
    }

    public int getPlayMode() {
        return playMode;
    }
}
