/*
 * Exercises VoiceMessageService directly against the local GsdkServer. Each test builds a fresh
 * activity and a service that stores files under files/voice, with a play listener that turns
 * callbacks into strings such as "start id" in events. The upload helper writes a one-second WAV
 * under a record id and waits for the server's voice id or an error code. The tests check an
 * upload's request sequence, playback order across cached and downloaded files, parallel downloads
 * through CloudVoiceRepository, errors for unknown, expired and offline voices, stopping mid-list,
 * and translation through IVoiceTranslateService.
 */
package sdk.optional.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.optional.voice.TestHost.await;
import static sdk.optional.voice.TestHost.pass;
import static sdk.optional.voice.TestHost.writeWav;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.voice.VoiceMessageService;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IUploadVoiceListener;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateListener;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateService;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttgame.sdk.server.GsdkServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Voice messages against the stand-in server: upload, play (cached and downloaded), their errors,
 * and voice translation.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageServiceTest {
    /**
     * Play callbacks as strings in arrival order; copy-on-write because callbacks may arrive on
     * other threads while the test polls.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private GsdkServer server;
    private Activity activity;
    private String store;
    private VoiceMessageService service;

    @Before
    public void setUp() throws IOException {
        server = TestHost.startServer();
        TestHost.watchPlayers(players);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every record and download path the tests check is derived from this store path through
        // FileUtils.
        store = new File(activity.getFilesDir(), "voice").getPath();
        service = new VoiceMessageService();
        // The listener only records what happens, so assertions compare the events list against
        // expected strings.
        service.initWithConfig(activity, new VoiceMessageConfig.Builder()
                .setVoiceStorePath(store)
                .setExpireTime(5, TimeUnit.MINUTES)
                .setPlayMode(0)
                .setPlayVoiceListener(new IPlayVoiceListener() {
                    @Override
                    public void onDownLoadSuccess(String voiceId, File file) {
                        events.add("download " + voiceId);
                    }

                    @Override
                    public void onStart(String voiceId) {
                        events.add("start " + voiceId);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        events.add("error " + errorCode);
                    }

                    @Override
                    public void onComplete(String voiceId) {
                        events.add("complete " + voiceId);
                    }
                })
                .build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Uploads the recording kept under recordId; the server's voice id, or "error code". */
    private String upload(String recordId) throws IOException, InterruptedException {
        // The recording must exist under its record id before uploadVoice is called.
        writeWav(FileUtils.getRecordFile(store, recordId), 1000);
        AtomicReference<String> result = new AtomicReference<>();
        service.uploadVoice(recordId, new IUploadVoiceListener() {
            @Override
            public void onUploadSuccess(String voiceId) {
                result.set(voiceId);
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                result.set("error " + errorCode);
            }
        });
        // The first callback sets the result: either the server's voice id or "error " followed by
        // the code, so callers compare strings.
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void uploadKeepsTheRecordingUnderTheServersId() throws Exception {
        String voiceId = upload("rec_1");

        assertTrue(voiceId, voiceId.startsWith("voice_"));
        // An upload makes three requests in this order: a token, the file itself, then the voice
        // info.
        assertEquals(Arrays.asList("/gsdk/media/voice_msg_token", "/upload", "/gsdk/media/voice_msg_info"), server.requests);
        // After success the recording is also kept under the returned voice id; this can happen
        // after the callback, hence the wait.
        await(() -> FileUtils.getRecordFile(store, voiceId).isFile());
    }

    @Test
    public void playsCachedThenDownloadedVoicesInOrder() throws Exception {
        String remote = upload("rec_2");
        // The cached copy of the uploaded voice is deleted, so play must download it, while
        // "local" has only a record file and plays from it.
        await(() -> FileUtils.getRecordFile(store, remote).isFile());
        assertTrue(FileUtils.getRecordFile(store, remote).delete());
        writeWav(FileUtils.getRecordFile(store, "local"), 500);

        service.play(Arrays.asList("local", remote));
        await(() -> events.contains("complete " + remote));

        // Items play strictly one after another: local starts and completes before remote is
        // downloaded, started and completed. The download lands at getDownloadFile.
        assertEquals(Arrays.asList("start local", "complete local",
                "download " + remote, "start " + remote, "complete " + remote), events);
        assertTrue(FileUtils.getDownloadFile(store, remote).isFile());
    }

    @Test
    public void overlappingDownloadsEachGetTheirOwnVoice() throws Exception {
        String first = upload("rec_4");
        String second = upload("rec_5");
        // Both fetches start before either finishes, and each LiveData must deliver the download
        // file for its own id, not the other's.
        CloudVoiceRepository repository = new CloudVoiceRepository(service, activity, store);
        AtomicReference<VoiceUrlResult> firstResult = new AtomicReference<>();
        AtomicReference<VoiceUrlResult> secondResult = new AtomicReference<>();
        repository.fetchVoiceUrl(first).observeForever(firstResult::set);
        repository.fetchVoiceUrl(second).observeForever(secondResult::set);
        await(() -> firstResult.get() != null && secondResult.get() != null);

        assertEquals(FileUtils.getDownloadFile(store, first), firstResult.get().file);
        assertEquals(FileUtils.getDownloadFile(store, second), secondResult.get().file);
    }

    @Test
    public void playReportsUnknownIdsHttpErrorsNoNetworkAndStops() throws Exception {
        // An id the server does not know surfaces through onError with the server's NOT_FOUND
        // code.
        service.play(Collections.singletonList("unknown"));
        await(() -> events.contains("error " + GsdkServer.NOT_FOUND));

        // A second HTTP server answers voice_msg_url with a URL on itself, then returns 404 for
        // that file, so the download fails and play reports -202.
        HttpServer expired = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + expired.getAddress().getPort() + "/";
        expired.createContext("/", exchange -> {
            boolean url = exchange.getRequestURI().getPath().endsWith("voice_msg_url");
            byte[] body = ("{\"code\":0,\"data\":{\"url\":\"" + base + "expired.wav\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(url ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        expired.start();
        ChannelConstants.GSDK_SERVER_URL = base;
        service.play(Collections.singletonList("expired"));
        await(() -> events.contains("error -202"));
        expired.stop(0);

        events.clear();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, play also reports -202, so events is cleared first to tell this
        // error from the earlier one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.play(Collections.singletonList("offline"));
        await(() -> events.contains("error -202"));

        writeWav(FileUtils.getRecordFile(store, "first"), 500);
        writeWav(FileUtils.getRecordFile(store, "second"), 500);
        // Two cached files are queued. Stopping while the first player runs must drop both the
        // first one's completion and the second one's start, which is checked after 500 ms more.
        service.play(Arrays.asList("first", "second"));
        await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        service.stop();
        await(() -> players.get(0).getState() == ShadowMediaPlayer.State.STOPPED);
        pass(500);

        assertFalse(events.toString(), events.contains("complete first"));
        assertFalse(events.toString(), events.contains("start second"));
    }

    @Test
    public void translatesKnownVoicesAndReportsServerErrors() throws Exception {
        String voiceId = upload("rec_3");
        IVoiceTranslateService translator = ModuleManager.INSTANCE.getService(IVoiceTranslateService.class);
        List<String> answers = new CopyOnWriteArrayList<>();
        IVoiceTranslateListener listener = new IVoiceTranslateListener() {
            @Override
            public void onSuccess(String result) {
                answers.add(result);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                answers.add("fail " + errorCode);
            }
        };

        // Three calls are made, one without a listener. The test waits for two answers and then
        // expects exactly two voice_recognize requests at the server.
        translator.translate(voiceId, null);
        translator.translate(voiceId, listener);
        translator.translate("unknown", listener);
        await(() -> answers.size() == 2);

        // The known voice yields text in the default language describing the uploaded file. 1000
        // ms at 16000 Hz is 16000 samples or 32000 data bytes, and the remaining 44 bytes are the
        // header, giving 32044. The unknown id fails with code 3.
        assertTrue(answers.toString(), answers.contains(
                "[" + Locale.getDefault().getLanguage() + "] 1.0 s of audio, 32044 bytes"));
        assertTrue(answers.toString(), answers.contains("fail 3"));
        assertEquals(2, server.requests.stream().filter("/gsdk/media/voice_recognize"::equals).count());
    }
}
