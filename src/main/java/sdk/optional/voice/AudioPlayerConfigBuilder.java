package sdk.optional.voice;

/**
 * 构建说明：
 * 简单使用: setListener().build
 */
public abstract class AudioPlayerConfigBuilder {
    /**
     * 设置播放回调接口
     *
     * @param listener {@link AudioPlayerListener}
     */
    public abstract AudioPlayerConfigBuilder setListener(AudioPlayerListener listener);

    /**
     * 生成最后的播放配置
     *
     * @return {@link AudioPlayerConfig}
     */
    public abstract AudioPlayerConfig build();

}
