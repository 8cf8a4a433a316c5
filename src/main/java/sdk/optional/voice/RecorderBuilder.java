/*
 * Gathers recording settings into one RecordingConfig, defaulting to 16000 Hz 16-bit PCM. The
 * input path becomes the prefix and the file path the file name, which AudioRecordManager joins
 * directly.
 */
package sdk.optional.voice;

import android.media.AudioFormat;

public class RecorderBuilder extends AudioRecorderConfigBuilder {
    private RecordingConfig config;

    public RecorderBuilder() {
        config = new RecordingConfig();
        config.setSampleRate(16000).setEncoding(AudioFormat.ENCODING_PCM_16BIT);
    }

    public AudioRecorderConfigBuilder setInputPath(String path) {
        config.setPrefix(path);
        return this;
    }

    @Override
    public AudioRecorderConfigBuilder setFilePath(String path) {
        config.setFileName(path);
        return this;
    }

    @Override
    public AudioRecorderConfigBuilder setListener(RecordCallback callback) {
        config.setListener(callback);
        return this;
    }

    @Override
    public RecordingConfig build() {
        return config;
    }
}
