/*
 * Exercises AudioController's recorder and player under Robolectric, plus WavHeader's byte layout
 * and VoiceFileCache's expiry. setUp builds a controller on the test application, feeds the shadow
 * microphone a constant sample of 3000, and collects each shadow MediaPlayer into `players`. The
 * recorder and player listeners append short strings to `events`, and each test compares that
 * list, in order, after waiting with TestHost.await or TestHost.pass. Recordings go to a "records"
 * folder under the app's files dir.
 */
package sdk.optional.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.optional.voice.TestHost.await;
import static sdk.optional.voice.TestHost.pass;
import static sdk.optional.voice.TestHost.writeWav;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recording a WAV and playing a file through AudioController, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {
    /**
     * A copy-on-write list, because listeners add to it from the recorder's thread while the test
     * thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private Application app;
    private AudioController controller;
    private File dir;
    /**
     * Written in onComplete on the recorder's thread and read by the test thread, hence volatile.
     */
    private volatile File recorded;
    private volatile long duration;
    /**
     * The latch starts at count 0, so onCancel returns at once. A test swaps in a count-1 latch to
     * hold the recorder's thread inside onCancel.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = new AudioController(app);
        dir = new File(app.getFilesDir(), "records");
        TestHost.feedMicrophone((short) 3000);
        TestHost.watchPlayers(players);
    }

    private void record(String name) {
        // The config is set before each start, so every recording gets its own file name and
        // listener.
        controller.setRecordConfig(config(name));
        controller.startRecord();
    }

    private RecordingConfig config(String name) {
        // The input path ends with "/" and the name is joined to it, so "voice.wav" is expected at
        // dir/voice.wav.
        return new RecorderBuilder().setInputPath(dir + "/").setFilePath(name).setListener(new RecordCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onVolumeChanged(double ratio) {
                events.add("volume " + ratio);
            }

            @Override
            public void onProgress(long remainder) {
            }

            @Override
            public void onMaxDurationReached() {
            }

            @Override
            public void onCancel() {
                events.add("cancel");
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }

            @Override
            public void onComplete(File file, long ms) {
                recorded = file;
                duration = ms;
                events.add("complete");
            }
        }).build();
    }

    /** Waits until the recorder reads the microphone. */
    private void awaitRecording() throws InterruptedException {
        // A volume event shows that the recorder has read the microphone at least once.
        await(() -> events.stream().anyMatch(event -> event.startsWith("volume")));
    }

    @Test
    public void recordsTheMicrophoneIntoAWav() throws Exception {
        record("voice.wav");
        awaitRecording();
        pass(1500);
        controller.stopRecord(false);
        await(() -> events.contains("complete"));

        // onStart must come before any other event.
        assertEquals("start", events.get(0));
        assertTrue(events.toString(), events.contains("volume 0.4"));
        assertEquals(new File(dir, "voice.wav"), recorded);
        // After about 1.5 s of recording, the reported length must be at least 1000 ms.
        assertTrue(String.valueOf(duration), duration >= 1000);
        // No .pcm file may remain next to the finished WAV.
        assertFalse(new File(dir, "voice.wav.pcm").exists());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(recorded.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The standard WAV header is 44 bytes, so everything after it is sample data; for example,
        // 48000 data bytes make a 48044-byte file.
        int dataSize = wav.capacity() - 44;
        assertTrue(dataSize > 0);
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        // The RIFF chunk size is the file length minus 8; for example, 48000 data bytes give
        // 48036.
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        // Offsets 22, 24, 34 and 40 hold channels, sample rate, bits per sample and data size in
        // the standard layout: mono, 16000 Hz, 16-bit.
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(dataSize, wav.getInt(40));
        // Each 16-bit sample must equal the constant fed in setUp, so samples are stored
        // unchanged.
        for (int i = 44; i < wav.capacity(); i += 2) {
            assertEquals(3000, wav.getShort(i));
        }
    }

    @Test
    public void tooShortOrCancelledRecordingsLeaveNoFile() throws Exception {
        record("short.wav");
        awaitRecording();
        // Stopping right after the first read counts as too short. It reports error -1 and leaves
        // neither the WAV nor the .pcm file.
        controller.stopRecord(false);
        await(() -> events.contains("error -1"));
        assertFalse(new File(dir, "short.wav").exists());
        assertFalse(new File(dir, "short.wav.pcm").exists());

        events.clear();
        record("cancelled.wav");
        awaitRecording();
        pass(1500);
        // The recorder's thread waits in onCancel, so the next start's worker runs after its cancel.
        hold = new CountDownLatch(1);
        // With hold at count 1, the recorder's thread blocks in onCancel after adding "cancel".
        // The test then checks that no complete event and no file followed.
        controller.stopRecord(true);
        await(() -> events.contains("cancel"));
        assertFalse(events.contains("complete"));
        assertFalse(new File(dir, "cancelled.wav").exists());

        events.clear();
        record("quick.wav");
        // This cancel comes before the new recording has read anything. Once the held thread is
        // released, the test expects error -1, recording off, and no file.
        controller.stopRecord(true);
        hold.countDown();
        await(() -> events.contains("error -1"));
        assertFalse(controller.isRecording());
        assertFalse(new File(dir, "quick.wav").exists());
    }

    @Test
    public void recorderReportsAFailedStartAndAFileItCannotWrite() throws Exception {
        // A sample rate of 1 makes the start fail. The events still begin with "start", so onStart
        // fires before the failure is reported.
        controller.setRecordConfig(config("bad_rate.wav").setSampleRate(1));
        controller.startRecord();
        await(() -> events.contains("error -1"));
        assertEquals("start", events.get(0));
        assertFalse(controller.isRecording());

        events.clear();
        dir.mkdirs();
        // A plain file named "blocked" sits where a folder is needed, so blocked/voice.wav cannot
        // be written. Recording runs, but stopping reports error -1 instead of complete.
        assertTrue(new File(dir, "blocked").createNewFile());
        record("blocked/voice.wav");
        awaitRecording();
        pass(1500);
        controller.stopRecord(false);
        await(() -> events.contains("error -1"));
        assertFalse(events.contains("complete"));
    }

    private AudioPlayerConfig playerConfig() {
        return new DefaultAudioPlayerConfigBuilder().setListener(new AudioPlayerListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onStop() {
                events.add("stop");
            }

            @Override
            public void onError(int errorCode) {
                events.add("error " + errorCode);
            }

            @Override
            public void onCompletion() {
                events.add("completion");
            }
        }).build();
    }

    @Test
    public void playsAFileReportsAMissingOneAndStops() throws Exception {
        File wav = writeWav(new File(dir, "play.wav"), 300);
        controller.setPlayConfig(playerConfig());
        controller.play(wav);
        await(() -> events.contains("completion"));
        assertEquals(List.of("start", "completion"), events);

        events.clear();
        controller.play(new File(dir, "missing.wav"));
        // Checked without waiting, so the missing file must be reported during the play call
        // itself.
        assertEquals(List.of("error -1"), events);

        events.clear();
        controller.play(wav);
        // Waits until the first shadow player has really started before stopping it.
        await(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        controller.stopPlay();
        // Waits without running the main looper: the shadow player is not safe across threads.
        for (int i = 0; i < 500 && !events.contains("stop"); i++) {
            Thread.sleep(10);
        }
        // Runs time after "stop" arrives, so any late callback would show up in the list before
        // the final check.
        pass(500);
        assertEquals(List.of("start", "stop"), events);
    }

    @Test
    public void playerGivesBackFocusAndSensorReportsBrokenFilesAndReleasesTwice() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor is added so the player has one to listen to. After completion its
        // listener list must be empty again.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        File wav = writeWav(new File(dir, "play.wav"), 300);
        controller.setPlayConfig(playerConfig());
        controller.play(wav);
        await(() -> events.contains("completion"));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Focus must be given back through the same listener that requested it.
        assertEquals(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());

        events.clear();
        File broken = new File(dir, "broken.wav");
        assertTrue(broken.createNewFile());
        // Makes the shadow player throw when given this path. The controller still reports start
        // first, then error -1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("broken"));
        controller.play(broken);
        await(() -> events.contains("error -1"));
        assertEquals(List.of("start", "error -1"), events);

        controller.release();
        pass(100);
        // A second release must not throw, and playing afterwards must still work and request
        // audio focus again.
        controller.release();
        events.clear();
        controller.play(wav);
        await(() -> events.contains("completion"));
        assertNotNull(audio.getLastAudioFocusRequest().listener);
    }

    @Test
    public void wavHeaderIsLittleEndianAndTheCacheKeepsWhatIsFresh() throws Exception {
        WavHeader header = new WavHeader();
        // Little-endian, so 0x12345678 is written as 78 56 34 12 at offsets 4 to 7.
        header.chunkSize = 0x12345678;
        header.fmtChunkSize = 16;
        header.audioFormat = 1;
        // 0x0102 becomes bytes 02 01 at offsets 22 and 23, after fmtChunkSize 16 at 16 to 19 and
        // audioFormat 1 at 20 to 21.
        header.channels = 0x0102;
        // -2 is written as FE FF FF FF, which reads as -2, -1, -1, -1 in signed bytes.
        header.dataSize = -2;
        byte[] bytes = header.toBytes();
        assertEquals(44, bytes.length);
        assertArrayEquals(new byte[]{'R', 'I', 'F', 'F', 0x78, 0x56, 0x34, 0x12}, Arrays.copyOfRange(bytes, 0, 8));
        assertArrayEquals(new byte[]{16, 0, 0, 0, 1, 0, 2, 1}, Arrays.copyOfRange(bytes, 16, 24));
        assertArrayEquals(new byte[]{'d', 'a', 't', 'a', -2, -1, -1, -1}, Arrays.copyOfRange(bytes, 36, 44));

        String store = dir.getPath();
        File old = writeWav(FileUtils.getRecordFile(store, "old"), 100);
        // Ten minutes old against a five-minute expiry. The test waits for the file to vanish
        // after the cache is built, so removal may happen off the calling thread.
        assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10)));
        File recordOnly = writeWav(FileUtils.getRecordFile(store, "kept"), 100);
        writeWav(FileUtils.getRecordFile(store, "both"), 100);
        File download = writeWav(FileUtils.getDownloadFile(store, "both"), 100);
        VoiceFileCache cache = new VoiceFileCache(new VoiceMessageConfig.Builder()
                .setVoiceStorePath(store).setExpireTime(5, TimeUnit.MINUTES).build());

        await(() -> !old.exists());
        // When both a recorded and a downloaded file exist for an id, the downloaded one is
        // returned.
        assertEquals(download, cache.getCachedFile("both"));
        assertEquals(recordOnly, cache.getCachedFile("kept"));
        assertTrue(cache.isCached("kept"));
        // The expired voice is no longer reported as cached.
        assertFalse(cache.isCached("old"));
    }
}
