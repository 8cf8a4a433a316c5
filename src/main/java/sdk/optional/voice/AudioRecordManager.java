/*
 * Records mono microphone audio into a PCM file on a worker thread and rewrites it as a WAV file
 * when recording ends. start prepares an AudioRecord from the RecordingConfig and submits a task
 * that starts the countdown and capture, then stays in writeAudioData while status is
 * STATUS_START. stop or cancel switches status to STATUS_STOP and queues the conversion on the
 * same executor. The shared status field drives the capture loop, the volume poller and the stop
 * guards, and outcomes are reported to the RecordCallback.
 */
package sdk.optional.voice;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioRecordManager implements AudioRecorder {
    private AudioRecord audioRecord; //录音对象
    /**
     * Set by prepareAudioRecord to the device minimum from getMinBufferSize and used both as the
     * recorder's buffer size and as the size of each read; 0 until the first start.
     */
    private int bufferSize = 0;
    /**
     * Read from the config in setConfig and again in prepareAudioRecord; every use checks for
     * null, so recording works without a listener.
     */
    private RecordCallback callback;
    private RecordingConfig config;
    /**
     * volatile because stop() writes it on the caller's thread while the worker's capture loop and
     * the volume poller read it.
     */
    private volatile RecordStatus status = RecordStatus.STATUS_NO_READY;
    /**
     * Has one thread, so the conversion task queued by stopRecording waits until the capture task
     * has left writeAudioData.
     */
    private ExecutorService executor;
    /**
     * Stays true from start until the worker has finished converting or failing, so isRecording
     * also covers the conversion.
     */
    private volatile boolean recording;
    private long startTimeMs;
    private long recordedDurationMs; //最终结果
    /**
     * Both paths join prefix and file name directly, the PCM one with an extra .pcm; e.g. prefix
     * /r/ and name a.wav give /r/a.wav.pcm and /r/a.wav.
     */
    private File pcmFile;
    private File wavFile;
    private CountDownTimer countDownTimer;
    private int minDurationMs = 1000; //录制时长低于这个值，回调错误
    private int maxDurationMs = 60000; //自动停止的时间长度

    @SuppressLint("CI_NotAllowInvokeExecutorsMethods")
    public AudioRecordManager() {
        executor = Executors.newSingleThreadExecutor();
        config = new RecordingConfig();
    }

    /**
     * Runs on the worker: opens the PCM file, then appends chunks of up to bufferSize bytes from
     * the recorder until status leaves STATUS_START.
     */
    private void writeAudioData() {
        //用于读取的 buffer
        byte[] audiodata = new byte[bufferSize];

        FileOutputStream fos = null;
        try {
            String fileSuffix = ".pcm";
            pcmFile = new File(config.getPrefix() + config.getFileName() + fileSuffix);
            wavFile = new File(config.getPrefix() + config.getFileName());
            if (!pcmFile.getParentFile().exists()) {
                pcmFile.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(pcmFile);// 建立一个可存取字节的文件
        } catch (FileNotFoundException e) {
            Logger.info("[AudioRecordManager] writeDataToFileError1 = " + e.toString());
        }
        boolean first = true;
        // 录音状态为正在录音时持续读取数据
        while (status == RecordStatus.STATUS_START) {
            int read = audioRecord.read(audiodata, 0, bufferSize);
            if (read > 0 && null != fos) {
                try {
                    fos.write(audiodata, 0, read);
                } catch (IOException e) {
                    Logger.info("[AudioRecordManager] writeDataToFileError2 = " + e.toString());
                }
            }
            if (first) {
                // 读到第一块数据后启动定时的音量回调，暂停或未就绪时停止
                first = false;
                // The poller keeps the shared audiodata array and the first chunk's read count, so
                // each tick measures whatever the loop last read, over the first chunk's length.
                // It stops only on STATUS_PAUSE or STATUS_NO_READY, so after stop() it keeps
                // ticking until releaseResources resets the status.
                ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
                scheduledThreadPoolExecutor.scheduleWithFixedDelay(() -> {
                    if (status != RecordStatus.STATUS_PAUSE && status != RecordStatus.STATUS_NO_READY) {
                        updateVolume(audiodata, read);
                    } else {
                        scheduledThreadPoolExecutor.shutdown();
                    }
                }, 0, 100, TimeUnit.MILLISECONDS);
            }
        }
        // Closing after the loop completes the PCM file before the queued conversion task runs on
        // this same thread.
        FileUtils.closeQuietly(fos);
    }

    /**
     * Treats the first readSize/2 samples as 16-bit little-endian values, uses every second one,
     * and reports their root mean square divided by 7500, capped at 1. E.g. readSize 640 gives 320
     * samples, 160 visited and pointCount 160; an RMS of 3750 reports 0.5.
     */
    private void updateVolume(byte[] buffer, int readSize) {
        if (buffer == null || readSize <= 0) {
            if (callback != null) {
                callback.onVolumeChanged(0F);
            }
            return;
        }
        int validReadSize = readSize / 2;
        long sum = 0;
        int pointCount = validReadSize / 2;
        // A readSize of 1 to 3 bytes gives pointCount 0, which would divide by zero below.
        if (pointCount <= 0) {
            if (callback != null) {
                callback.onVolumeChanged(0F);
            }
            return;
        }
        for (int i = 0; i < validReadSize; i += 2) {
            // 这里不能传递 float 进去，因为强转回丢失精度
            double v = (buffer[2 * i + 1] << 8) | (buffer[2 * i] & 0xff);
            sum += (v * v);
        }
        double amplitude = Math.sqrt((double) sum / pointCount);

        if (callback != null) {
            // 这里除以 75 再除以 100； 输出声音范围是 0-1
            callback.onVolumeChanged(Math.min(amplitude / 75 / 100, 1));
        }
    }

    @Override
    public void setConfig(RecordingConfig config) {
        this.config = config;
        // The listener is read from config again in prepareAudioRecord, so a change made on the
        // same config object before start is picked up.
        this.callback = config.getListener();
    }

    @Override
    public void start() {
        // Only a running recording is rejected; in any other status a new recording is prepared.
        if (status == RecordStatus.STATUS_START) {
            Logger.info("[AudioRecordManager] already started");
            return;
        }
        Logger.info("[AudioRecordManager] start");
        recording = true;
        // onStart fires before the recorder is prepared, so it is reported even when preparation
        // fails and onError(-1) follows.
        if (callback != null) {
            callback.onStart();
        }
        initCountDownTimer();
        ensureExecutor();
        // On failure here audioRecord stays null, and the worker task later throws and reports the
        // error instead of recording.
        prepareAudioRecord();
        startTimeMs = SystemClock.uptimeMillis();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    countDownTimer.start();
                    audioRecord.startRecording();
                    writeAudioData();
                } catch (Exception e) {
                    Logger.info("[AudioRecordManager] start error = " + e.toString());
                    countDownTimer.cancel();
                    releaseResources(false);
                    recording = false;
                    if (callback != null) {
                        callback.onError(-1);
                    }
                }
            }
        });
    }

    private void initCountDownTimer() {
        if (countDownTimer != null) {
            return;
        }
        //最大录音时常的定时录音停止
        countDownTimer = new CountDownTimer(maxDurationMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //剩余 10 秒内开始提示
                if (millisUntilFinished > 10000) {
                    return;
                }
                // E.g. with a 60000 ms limit and 1000 ms ticks, onProgress first fires at about
                // 10000 ms remaining and then once each second.
                if (callback != null) {
                    callback.onProgress(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                // The limit is reported first and a normal stop follows, so a long enough
                // recording still ends in onComplete.
                if (callback != null) {
                    callback.onMaxDurationReached();
                }
                stop();
            }
        };
    }

    @SuppressLint("CI_NotAllowInvokeExecutorsMethods")
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * 创建录音对象
     */
    private void prepareAudioRecord() {
        Logger.info("[AudioRecordManager] start record prepare");
        try {
            //根据录音参数生成 AudioRecord 的录音 buffer 创建对象
            int recordSampleRate = config.getSampleRate();
            int recordFormat = config.getEncoding();
            int recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
            bufferSize = AudioRecord.getMinBufferSize(recordSampleRate, recordChannelConfig, recordFormat);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate, recordChannelConfig, recordFormat, bufferSize);
            // Set before the worker starts the recorder, so a stop() right after start() acts.
            status = RecordStatus.STATUS_START;
            this.callback = config.getListener();
            // The config's update interval becomes the minimum duration and its max duration the
            // limit, replacing the 1000 and 60000 ms defaults.
            minDurationMs = config.getUpdateInterval();
            maxDurationMs = config.getMaxDuration();
        } catch (Exception e) {
            Logger.info("[AudioRecordManager] start record prepare error = " + e.toString());
            // Releasing resets status to STATUS_NO_READY, so a later stop() returns early instead
            // of touching the null recorder.
            releaseResources(false);
        }
    }

    @Override
    public void stop() {
        stopRecording(false);
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void cancel() {
        stopRecording(true);
    }

    /**
     * Stopping before start() has set up the recorder is a no-op.
     */
    private void stopRecording(final boolean cancelled) {
        if (status == RecordStatus.STATUS_NO_READY || status == RecordStatus.STATUS_READY) {
            Logger.logStopRecord(cancelled, "[AudioRecordManager] needn't to stop, status = " + status);
            return;
        }
        // A second stop or cancel is ignored, so a recording gets a single conversion task.
        if (status == RecordStatus.STATUS_STOP) {
            Logger.logStopRecord(cancelled, "[AudioRecordManager] already stopped");
            return;
        }
        Logger.logStopRecord(cancelled, "[AudioRecordManager] stop");
        ensureExecutor();
        audioRecord.stop();
        // STATUS_STOP ends the capture loop after its current read; the task below runs only once
        // that loop returns, because the executor has one thread.
        status = RecordStatus.STATUS_STOP;
        // Duration counts from the call to start().
        recordedDurationMs = SystemClock.uptimeMillis() - startTimeMs;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                countDownTimer.cancel();
                boolean converted = convertToWav(pcmFile, wavFile);
                // Resetting status to STATUS_NO_READY here also ends the volume poller on its next
                // tick.
                releaseResources(false);
                recording = false;
                // A too-short recording or a failed conversion wins over cancel: the file is
                // deleted and onError(-1) is reported even when cancelling.
                if (recordedDurationMs < minDurationMs || !converted) {
                    if (wavFile != null) {
                        wavFile.delete();
                    }
                    if (callback != null) {
                        callback.onError(-1);
                    }
                } else if (cancelled) {
                    // A valid cancelled recording loses its WAV as well; the PCM was already
                    // removed by the conversion.
                    if (wavFile != null) {
                        wavFile.delete();
                    }
                    if (callback != null) {
                        callback.onCancel();
                    }
                } else {
                    if (callback != null) {
                        callback.onComplete(wavFile, recordedDurationMs);
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        // Only this path shuts down and drops the executor; ensureExecutor builds a new one on the
        // next start.
        releaseResources(true);
    }

    private void releaseResources(boolean shutdown) {
        Logger.debug("[AudioRecordManager] release");
        try {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            status = RecordStatus.STATUS_NO_READY;
        } catch (Exception e) {
            Logger.debug("[AudioRecordManager] release error = " + e.toString());
        }
        if (executor != null && shutdown) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * 给 pcm 数据加上 WAV 头写入 wav 文件，成功后删除 pcm 文件
     */
    private boolean convertToWav(final File inFile, File outFile) {
        // A missing PCM file returns false, which stopRecording turns into onError(-1).
        if (inFile == null || !inFile.exists()) {
            return false;
        }
        if (outFile == null) {
            return false;
        }
        int fileSize = (int) inFile.length();

        // The header follows the 44-byte PCM layout; e.g. one second at 16000 Hz mono 16-bit is
        // 32000 bytes, giving dataSize 32000, chunkSize 32036, blockAlign 2 and byteRate 32000.
        WavHeader header = new WavHeader();

        /*
         *      WAV 文件的组成
         *
         * RIFF WAVE Chunk      : RIFF字符串 ＋ 其后的字节数 ＋ WAV文件标志
         * Format Chunk         : fmt 字符串 ＋ 剩下的格式描述字节数 ＋ 格式描述内容
         * Data Chunk           : data 字符串 ＋ 音频数据的长度 ＋ 音频数据
         *
         */
        //data_length+sizeof(WavHeader)-8=data_length+36;
        header.chunkSize = fileSize + 36;

        //对于 PCM 来说，就是 0x0010 即 16
        header.fmtChunkSize = 16;

        //编码格式 PCM
        header.audioFormat = 1;

        //声道数
        header.channels = 1;

        //采样频率
        header.sampleRate = config.getSampleRate();

        //位宽 16 位
        header.bitsPerSample = 16;

        //块对齐
        header.blockAlign = (short) (header.channels * header.bitsPerSample / 8);

        //每秒平均字节数
        header.byteRate = header.blockAlign * header.sampleRate;

        //data_length
        header.dataSize = fileSize;

        byte[] buf = header.toBytes();

        if (buf.length != 44) {
            return false;
        }

        //删除可能存在的文件
        if (outFile.exists()) {
            outFile.delete();
        }

        InputStream in = null; //FileStream
        OutputStream out = null; //FileStream

        try {
            byte[] buffer = new byte[8192]; //buffer

            // 写头
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            out.write(buf, 0, buf.length);

            // 写数据
            in = new BufferedInputStream(new FileInputStream(inFile));

            int len = in.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
            out.flush();
            // The PCM file is deleted only after the full copy is flushed; on an IOException it
            // stays, and stopRecording deletes the partial WAV.
            inFile.delete();
            return true;
        } catch (IOException e) {
            Logger.error("[AudioRecordManager]: makePCMFileToWAVFile error = " + e.toString());
            return false;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * status moves from STATUS_NO_READY to STATUS_START in prepareAudioRecord, to STATUS_STOP in
     * stopRecording and back to STATUS_NO_READY in releaseResources.
     */
    public enum RecordStatus {
        //未开始
        STATUS_NO_READY,
        //预备
        STATUS_READY,
        //录音
        STATUS_START,
        //暂停
        STATUS_PAUSE,
        //停止
        STATUS_STOP
    }
}
