/*
 * Builder that fills one AudioPlayerConfig in place; build() returns that same instance each time,
 * so setter calls made afterwards change configs already built.
 */
package sdk.optional.voice;

/**
 * 一个简单使用的播放构建器
 */
public class DefaultAudioPlayerConfigBuilder extends AudioPlayerConfigBuilder {
    AudioPlayerConfig config;

    public DefaultAudioPlayerConfigBuilder() {
        this.config = new AudioPlayerConfig();
    }

    @Override
    public AudioPlayerConfigBuilder setListener(AudioPlayerListener listener) {
        config.setListener(listener);
        return this;
    }

    public AudioPlayerConfigBuilder setPlayMode(int mode) {
        config.setPlayMode(mode);
        return this;
    }

    @Override
    public AudioPlayerConfig build() {
        return config;
    }
}
