/*
 * Immutable voice settings made only through the nested Builder. build copies the builder's fields
 * at that moment, so later builder changes never reach a built config.
 */
package com.bytedance.ttgame.module.voice.api;

import java.util.concurrent.TimeUnit;

/**
 * Where voices are kept, how long a kept file lives, and how and to whom playback is reported.
 */
public class VoiceMessageConfig {
    private final String voiceStorePath;
    private final long expireTime;
    /**
     * With expireTime, gives how long a kept file lives; read as a pair, for example 5 and MINUTES
     * mean 300000 ms.
     */
    private final TimeUnit unit;
    private final int playMode;
    private final IPlayVoiceListener playVoiceListener;

    /**
     * Private, so Builder.build is the only way to create one.
     */
    private VoiceMessageConfig(Builder builder) {
        voiceStorePath = builder.voiceStorePath;
        expireTime = builder.expireTime;
        unit = builder.unit;
        playMode = builder.playMode;
        playVoiceListener = builder.playVoiceListener;
    }

    public String getVoiceStorePath() {
        return voiceStorePath;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public int getPlayMode() {
        return playMode;
    }

    public IPlayVoiceListener getPlayVoiceListener() {
        return playVoiceListener;
    }

    public static class Builder {
        private String voiceStorePath;
        /**
         * Stays 0 unless setExpireTime is called.
         */
        private long expireTime;
        /**
         * Defaults to milliseconds, so a config built without setExpireTime has 0 ms and
         * MILLISECONDS.
         */
        private TimeUnit unit = TimeUnit.MILLISECONDS;
        private int playMode;
        private IPlayVoiceListener playVoiceListener;

        /**
         * Not checked; the path stays null if it is never set.
         */
        public Builder setVoiceStorePath(String voiceStorePath) {
            this.voiceStorePath = voiceStorePath;
            return this;
        }

        /**
         * Sets the amount and its unit together, so they always come from the same call.
         */
        public Builder setExpireTime(long expireTime, TimeUnit unit) {
            this.expireTime = expireTime;
            this.unit = unit;
            return this;
        }

        /**
         * Stored as given, with no range check.
         */
        public Builder setPlayMode(int playMode) {
            this.playMode = playMode;
            return this;
        }

        public Builder setPlayVoiceListener(IPlayVoiceListener playVoiceListener) {
            this.playVoiceListener = playVoiceListener;
            return this;
        }

        public VoiceMessageConfig build() {
            return new VoiceMessageConfig(this);
        }
    }
}
