package sdk.optional.voice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttgame.sdk.server.GsdkServer;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as the Android host: run the main looper, feed the microphone, make WAV files.
 */
final class TestHost {
    /**
     * The same 16 kHz that SpeechEngineImpl records at; feedMicrophone's pacing and writeWav's
     * sizes depend on it.
     */
    static final int SAMPLE_RATE = 16000;

    private TestHost() {
    }

    /** Waits for the condition, running the main looper and moving its clock on meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 20 s of real time, then the test fails with "timed out" rather than hanging.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the main looper's due work and moves its clock on 10 ms so delayed posts come
            // due; the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets the given time pass, both on the main looper's clock and in real time. */
    static void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Both clocks must pass: background threads go by real time, main-looper callbacks by
        // SystemClock.
        long clockEnd = SystemClock.uptimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end && SystemClock.uptimeMillis() >= clockEnd);
    }

    /** Starts the stand-in server and points the host at it. */
    static GsdkServer startServer() throws IOException {
        GsdkServer server = GsdkServer.start();
        ChannelConstants.GSDK_SERVER_URL = server.url();
        return server;
    }

    /** Media players play any file for 300 ms; the shadow of each new player goes into the list. */
    static void watchPlayers(List<ShadowMediaPlayer> players) {
        // 300 ms long, with no preparation delay, whatever the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The microphone gives this 16-bit sample over and over, at the pace of 16 kHz mono. */
    static void feedMicrophone(short sample) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes whole 16-bit samples, low byte first; an odd trailing byte is left as it
                // was.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Sleeps as long as recording would take: 3200 bytes at 32000 bytes per second
                    // is 100 ms.
                    Thread.sleep(size * 1000L / (SAMPLE_RATE * 2));
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** A 16 kHz mono 16-bit WAV of ms milliseconds of a square wave. */
    static File writeWav(File file, int ms) throws IOException {
        int samples = SAMPLE_RATE * ms / 1000;
        WavHeader header = new WavHeader();
        // Everything after the first 8 bytes: 36 header bytes plus data, so 1000 ms gives 32036
        // and a 32044-byte file.
        header.chunkSize = 36 + samples * 2;
        header.fmtChunkSize = 16;
        header.audioFormat = 1;
        header.channels = 1;
        header.sampleRate = SAMPLE_RATE;
        header.byteRate = SAMPLE_RATE * 2;
        header.blockAlign = 2;
        header.bitsPerSample = 16;
        header.dataSize = samples * 2;
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.toBytes());
            for (int i = 0; i < samples; i++) {
                // Flips sign every 20 samples: a 400 Hz square wave of amplitude 3000 at 16 kHz.
                int sample = (i / 20) % 2 == 0 ? 3000 : -3000;
                // write(int) keeps only the low 8 bits, so these two writes give a little-endian
                // 16-bit sample.
                out.write(sample);
                out.write(sample >> 8);
            }
        }
        return file;
    }
}
