/*
 * Holds the settings for one recording as a mutable bag of defaults, changed through chained
 * setters and read back through getters. Only some fields have setters, and some have no getter at
 * all.
 */
package sdk.optional.voice;

import android.media.AudioFormat;

public class RecordingConfig {

    /**
     * 录音最长时间
     */
    private int maxDuration = 60 * 1000;

    /**
     * 更新间隔 (ms)
     */
    private int updateInterval = 1000;

    /**
     * 目录前缀
     */
    private String prefix = "";

    /**
     * 文件名
     */
    private String fileName = String.format("audio_%d.m4a", System.currentTimeMillis());

    /**
     * 回调
     */
    private RecordCallback listener;

    /**
     * 通道数
     */
    private int channelCount = 1;

    /**
     * 编码格式
     */
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 采样率
     */
    private int sampleRate = 44100;

    /**
     * 录音编码格式
     */
    private int encoding = AudioFormat.ENCODING_PCM_8BIT;

    /**
     * 比特率 (不开放)
     */
    private int bitRate = 96000;

    /**
     * Each setter stores its argument without checks and returns this, so calls chain, e.g. new
     * RecordingConfig().setPrefix(p).setFileName(n).
     */
    public RecordingConfig setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public RecordingConfig setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public RecordingConfig setListener(RecordCallback listener) {
        this.listener = listener;
        return this;
    }

    public RecordingConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public RecordingConfig setEncoding(int encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * No setter assigns this field, so it stays 1000 ms.
     */
    public int getUpdateInterval() {
        return updateInterval;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Without setFileName, this returns the name built once at construction, e.g. audio_1234.m4a
     * when the clock read 1234 ms.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Fixed at 60 * 1000 = 60000 ms, one minute, since no setter assigns it.
     */
    public int getMaxDuration() {
        return maxDuration;
    }

    public RecordCallback getListener() {
        return listener;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Defaults to AudioFormat.ENCODING_PCM_8BIT unless setEncoding replaced it.
     */
    public int getEncoding() {
        return encoding;
    }
}
