// Stand-in for the speech engine, which can't be had here: it records from the microphone and
// keeps the recording, but it can't recognise speech; its text is computed from the audio it read.
package com.bytedance.speech.speechengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Directives: 2001 starts the engine, 1000 starts a recognition, 1100 finishes it, 1001 cancels it.
 * Messages: 1001 recognition started, 1600 volume level, 1201 partial result, 1204 final result,
 * 1002 recognition stopped, 1003 microphone error.
 */
public class SpeechEngineImpl implements SpeechEngine {
    private static final int SAMPLE_RATE = 16000;
    /** 100 ms of 16-bit mono audio */
    private static final int CHUNK_BYTES = SAMPLE_RATE / 10 * 2;
    private static final int ERROR_STATE = -1;
    private static final int ERROR_CONFIG = -2;

    private static final AtomicLong handles = new AtomicLong();
    private static volatile Object monitor;

    private final Map<String, Object> options = new ConcurrentHashMap<>();
    private volatile SpeechListener listener;
    private boolean initialized;
    private boolean started;
    private Recognition recognition;

    public static Object getMonitor() {
        return monitor;
    }

    public static void setMonitor(Object speechMonitor) {
        monitor = speechMonitor;
    }

    public static String getVersionToNative() {
        return "stand-in-1.0";
    }

    /**
     * In this stub createEngine only counts up and allocates nothing, and options, flags and the
     * running recognition live in the object itself, so the handle passed to later methods is
     * ignored. The real engine creates a native instance and addresses it through that handle.
     */
    @Override
    public long createEngine() {
        return handles.incrementAndGet();
    }

    @Override
    public void setOptionString(long handle, String key, String value) {
        options.put(key, value);
    }

    @Override
    public void setOptionInt(long handle, String key, int value) {
        options.put(key, value);
    }

    @Override
    public void setOptionBoolean(long handle, String key, boolean value) {
        options.put(key, value);
    }

    @Override
    public synchronized int initEngine(long handle) {
        Log.i("SpeechEngine", "initEngine " + options);
        File recPath = new File(String.valueOf(options.get("asr_rec_path")));
        if (!"asr".equals(options.get("engine_name")) || !recPath.isDirectory() || !recPath.canWrite()) {
            return ERROR_CONFIG;
        }
        initialized = true;
        return 0;
    }

    @Override
    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int sendDirective(long handle, int directive, String data) {
        switch (directive) {
            case 2001:
                if (!initialized) {
                    return ERROR_STATE;
                }
                started = true;
                return 0;
            case 1000:
                if (!started || recognition != null) {
                    return ERROR_STATE;
                }
                recognition = new Recognition();
                recognition.start();
                return 0;
            case 1100:
            case 1001:
                if (recognition == null) {
                    return ERROR_STATE;
                }
                recognition.finish(directive == 1001);
                recognition = null;
                return 0;
            default:
                return ERROR_STATE;
        }
    }

    private void send(int type, String content) {
        SpeechListener target = listener;
        if (target != null) {
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            target.onSpeechMessage(type, data, data.length);
        }
    }

    /**
     * One recognition: reads the microphone on its own thread until it is finished or cancelled.
     */
    private class Recognition extends Thread {
        private final String reqid = UUID.randomUUID().toString();
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        private volatile boolean running = true;
        private volatile boolean cancelled;
        private double sumOfSquares;
        private int peak;

        void finish(boolean cancel) {
            cancelled = cancel;
            running = false;
        }

        @Override
        public void run() {
            AudioRecord record = null;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(CHUNK_BYTES, AudioRecord.getMinBufferSize(
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("the microphone did not start");
                }
                send(1001, result(null));
                byte[] chunk = new byte[CHUNK_BYTES];
                while (running) {
                    int read = record.read(chunk, 0, chunk.length);
                    if (read < 0) {
                        throw new IOException("the microphone failed: " + read);
                    }
                    double chunkLevel = take(chunk, read);
                    if (Boolean.TRUE.equals(options.get("enable_get_volume"))) {
                        send(1600, String.valueOf(chunkLevel));
                    }
                    send(1201, result(text()));
                }
                record.stop();
                if (!cancelled) {
                    writeWav(new File(String.valueOf(options.get("asr_rec_path")), "rec_" + reqid + ".wav"));
                    send(1204, result(text()));
                }
                send(1002, result(null));
            } catch (IOException | RuntimeException e) {
                send(1003, "{\"err_msg\":" + JSONObject.quote(e.toString()) + "}");
            } finally {
                if (record != null) {
                    record.release();
                }
            }
        }

        /** Keeps the samples and returns the chunk's level, 0 to 100. */
        private double take(byte[] chunk, int read) {
            pcm.write(chunk, 0, read);
            double chunkSquares = 0;
            for (int i = 0; i + 1 < read; i += 2) {
                int sample = (short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8));
                chunkSquares += (double) sample * sample;
                peak = Math.max(peak, Math.abs(sample));
            }
            sumOfSquares += chunkSquares;
            return level(chunkSquares, read / 2);
        }

        private double level(double squares, int samples) {
            return samples == 0 ? 0 : Math.round(Math.sqrt(squares / samples) / 32768 * 1000) / 10.0;
        }

        /** What was heard so far: its length, level and peak. */
        private String text() {
            int samples = pcm.size() / 2;
            return String.format(Locale.ROOT, "%.1f s of sound, level %.1f, peak %d",
                    samples / (double) SAMPLE_RATE, level(sumOfSquares, samples), peak);
        }

        private String result(String text) {
            try {
                JSONObject json = new JSONObject().put("reqid", reqid);
                if (text != null) {
                    json.put("result", new JSONArray().put(new JSONObject().put("text", text)));
                }
                return json.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** 16 kHz mono 16-bit PCM behind a 44-byte header. */
        private void writeWav(File file) throws IOException {
            int dataSize = pcm.size();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(header.array());
                pcm.writeTo(out);
            }
        }
    }
}
