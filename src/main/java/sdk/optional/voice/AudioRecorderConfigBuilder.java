package sdk.optional.voice;

/**
 * 构建说明:
 * 简单使用: setListener().setFilePath().build()
 */
public abstract class AudioRecorderConfigBuilder {
    /**
     * 设置录制回调接口
     *
     * @param listener {@link RecordCallback}
     */
    public abstract AudioRecorderConfigBuilder setListener(RecordCallback listener);

    /**
     * 设置文件保存地址
     *
     * @param path
     */
    public abstract AudioRecorderConfigBuilder setFilePath(String path);

    /**
     * 生成最后的录制配置
     *
     * @return {@link RecordingConfig}
     */
    public abstract RecordingConfig build();
}
