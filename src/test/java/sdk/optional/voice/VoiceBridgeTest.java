/*
 * Drives the bridge the way a game script does. Method names and parameter maps go in through
 * onBridgeCalled, and answers come back through an IResultCallback (only for init) or as events
 * sent to a static message listener and collected into messages. Each test starts the local
 * server, clears settings, grants the record permission, feeds the microphone a constant sample of
 * 8000 and collects media player shadows. The steps then wait on those events with TestHost.await,
 * which also runs the main looper.
 */
package sdk.optional.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.optional.voice.TestHost.await;
import static sdk.optional.voice.TestHost.pass;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.settings.GsdkSettingsService;
import com.bytedance.ttgame.module.ProxyPermissionActivity;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.rtc.api.RtcService;
import com.bytedance.ttgame.sdk.module.bridge.ICommonBridgeInterface;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;
import com.bytedance.ttgame.sdk.server.GsdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Speech recognition, its upload and playback as a game script drives them, through the bridge
 * named "VoiceBridge". The host keeps one recognition service for the whole run, so the steps run
 * in name order and the one with the first init comes first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceBridgeTest {
    /**
     * One event as the bridge sent it: its name and its payload map.
     */
    record Message(String event, Map<?, ?> map) {
    }

    /**
     * Events and player shadows may be appended from other threads while the test thread polls
     * them, so lists that tolerate concurrent reading and writing are used.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final ICommonBridgeInterface.MessageListener listener = (event, map) -> messages.add(new Message(event, map));
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private GsdkServer server;
    private Activity activity;
    private ICommonBridgeInterface bridge;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // With settings cleared, init uses its default cluster "input" unless a step sets
        // gsdk_asr_cluster itself, as step1 does.
        GsdkSettingsService.settings = null;
        TestHost.watchPlayers(players);
        // Every microphone sample is 8000, so step3 can expect "peak 8000" in the recognised text.
        TestHost.feedMicrophone((short) 8000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The bridge starts activities from this one; step6 picks ProxyPermissionActivity out of
        // it as the next started activity.
        ICommonBridgeInterface.setCurrentActivity(activity);
        ICommonBridgeInterface.addMessageListener(listener);
        // If no loaded bridge is named VoiceBridge, bridge stays null and the first call throws
        // NullPointerException.
        for (ICommonBridgeInterface each : ServiceLoader.load(ICommonBridgeInterface.class, ICommonBridgeInterface.class.getClassLoader())) {
            if (each.getName().equals("VoiceBridge")) {
                bridge = each;
            }
        }
    }

    @After
    public void tearDown() {
        // The listener is registered statically, so it must be removed; otherwise later tests
        // would also feed this instance's list.
        ICommonBridgeInterface.removeMessageListener(listener);
        server.stop();
    }

    private void call(String method, Map<String, Object> params) {
        // The parameters are copied into a HashMap because Map.of maps are immutable. No callback
        // is passed, so results arrive only as events.
        bridge.onBridgeCalled(method, new HashMap<>(params), null);
    }

    /** Calls requestASRInit {playMode: 0} and returns the callback's answer. */
    private String init() throws InterruptedException {
        List<String> answers = new CopyOnWriteArrayList<>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("playMode", 0);
        bridge.onBridgeCalled("requestASRInit", params, new IResultCallback() {
            @Override
            public void onSuccess(Map result) {
                answers.add("success " + result.get("message"));
            }

            @Override
            public void onFailed(Map result) {
                answers.add("failed " + result.get("code"));
            }
        });
        // Only the first answer is returned; await fails with "timed out" after 20 seconds if the
        // callback never fires.
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /**
     * Keeps arrival order, so index count - 1 is the count-th event of that name.
     */
    private List<Map<?, ?>> sent(String event) {
        return messages.stream().filter(m -> m.event.equals(event)).map(Message::map).collect(Collectors.toList());
    }

    /** Waits for the count-th message of this event and returns it. */
    private Map<?, ?> awaitMessage(String event, int count) throws InterruptedException {
        await(() -> sent(event).size() >= count);
        return sent(event).get(count - 1);
    }

    private void startRecording() throws InterruptedException {
        // Counting earlier results lets this run after a failed start. In step6 the first
        // requestStartRecordResult is the -10011 denial, so the one to wait for is the second.
        int started = sent("requestStartRecordResult").size() + 1;
        call("requestASRStartRecord", Map.of());
        assertEquals(0, awaitMessage("requestStartRecordResult", started).get("code"));
        // An engine start event and at least one volume event must arrive; the volume event shows
        // the microphone is being read.
        awaitMessage("requestStartEngineResult", 1);
        awaitMessage("requestVolumeLevelResult", 1);
    }

    @Test
    public void step1_initAnswersAndTakesTheSettingsCluster() throws Exception {
        // A plain file sits at ASR/audio/record, where a directory is expected, so the first init
        // answers "failed -10001" and a start after it gives -10002.
        File recordDir = new File(activity.getExternalFilesDir("ASR"), "audio/record");
        recordDir.getParentFile().mkdirs();
        assertTrue(recordDir.createNewFile());
        assertEquals("failed -10001", init());
        call("requestASRStartRecord", Map.of());
        assertEquals(-10002, awaitMessage("requestStartRecordResult", 1).get("code"));
        assertTrue(recordDir.delete());

        // Setting gsdk_asr_cluster makes the next init use that cluster; after settings are
        // cleared again, the following init falls back to "input".
        GsdkSettingsService.settings = new JSONObject().put("gsdk_asr_cluster", "game_cluster");
        assertEquals("success Init Engine Success", init());
        GsdkSettingsService.settings = null;
        assertEquals("success Init Engine Success", init());

        // initEngine logs its whole option map under SpeechEngine on each call, so the last two
        // entries belong to the two successful inits, in order.
        List<String> inits = ShadowLog.getLogsForTag("SpeechEngine").stream().map(item -> item.msg).collect(Collectors.toList());
        assertTrue(inits.toString(), inits.get(inits.size() - 2).contains("asr_cluster=game_cluster"));
        assertTrue(inits.toString(), inits.get(inits.size() - 1).contains("asr_cluster=input"));
    }

    @Test
    public void step2_startRecordsWithTheRtcMicrophoneOff() throws Exception {
        init();
        startRecording();
        // Recording disables the RTC service's microphone; cancelling and waiting for the engine
        // to stop enables it again.
        assertTrue(((RtcService) ModuleManager.INSTANCE.getService(IRtcService.class)).microphoneDisabled);

        call("requestASRCancelRecord", Map.of());
        awaitMessage("requestStopEngineResult", 1);
        assertFalse(((RtcService) ModuleManager.INSTANCE.getService(IRtcService.class)).microphoneDisabled);
    }

    @Test
    public void step3_stopUploadsTheRecordingAndPlaysIt() throws Exception {
        init();
        startRecording();
        // Half a second passes on both clocks, so the recording covers at least the 500 ms that
        // voiceTime is checked against.
        pass(500);
        call("requestASRStopRecord", Map.of());

        assertEquals(0, awaitMessage("requestStopRecordResult", 1).get("code"));
        String text = (String) awaitMessage("requestTranslateResult", 1).get("translateResult");
        // The text reports the seconds heard, the RMS level and the peak; the fed sample 8000
        // gives peak 8000.
        assertTrue(text, text.matches("\\d+\\.\\d s of sound, level [\\d.]+, peak 8000"));
        Map<?, ?> result = awaitMessage("requestFinalTranslateResult", 1);
        assertEquals(0, result.get("code"));
        assertEquals(text, result.get("translateResult"));
        assertTrue(result.toString(), (Long) result.get("voiceTime") >= 500);
        String voiceId = (String) result.get("voiceId");

        // voiceIds is a JSON array inside a string, and this first play must run through to its
        // finish event.
        call("requestASRStartPlayVoice", Map.of("voiceIds", "[\"" + voiceId + "\"]"));
        assertEquals(voiceId, awaitMessage("requestStartPlayResult", 1).get("voiceId"));
        assertEquals(voiceId, awaitMessage("requestFinishPlayResult", 1).get("voiceId"));

        // The second play is stopped once its player has started. After 500 ms more there must
        // still be only one finish event, so a stopped play sends none.
        call("requestASRStartPlayVoice", Map.of("voiceIds", "[\"" + voiceId + "\"]"));
        awaitMessage("requestStartPlayResult", 2);
        await(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        call("requestASRStopPlayVoice", Map.of());
        await(() -> players.get(0).getState() == ShadowMediaPlayer.State.STOPPED);
        pass(500);
        assertEquals(1, sent("requestFinishPlayResult").size());
    }

    @Test
    public void step4_cancelGivesNoFinalResult() throws Exception {
        init();
        startRecording();
        // Cancelling answers 0 and stops the engine; the 500 ms wait shows that neither
        // requestTranslateResult nor a final result follows.
        call("requestASRCancelRecord", Map.of());

        assertEquals(0, awaitMessage("requestCancelRecordResult", 1).get("code"));
        awaitMessage("requestStopEngineResult", 1);
        pass(500);
        assertTrue(sent("requestTranslateResult").isEmpty());
        assertTrue(sent("requestFinalTranslateResult").isEmpty());
    }

    @Test
    public void step5_unInitReleasesTheEngine() throws Exception {
        init();
        // After un-init, a start request is refused with -10006.
        call("requestASRUnInit", Map.of());
        call("requestASRStartRecord", Map.of());
        assertEquals(-10006, awaitMessage("requestStartRecordResult", 1).get("code"));
    }

    @Test
    public void step6_deniedPermissionAndRefusedUpload() throws Exception {
        init();
        // With the permission denied, starting opens ProxyPermissionActivity. The test builds it
        // from that intent and answers its request as denied.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call("requestASRStartRecord", Map.of());
        ProxyPermissionActivity proxy = Robolectric.buildActivity(ProxyPermissionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        proxy.onRequestPermissionsResult(shadowOf(proxy).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial reaches the script as -10011, and the proxy activity finishes itself.
        assertEquals(-10011, awaitMessage("requestStartRecordResult", 1).get("code"));
        assertTrue(proxy.isFinishing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With uploads refused by the server, stopping still ends in a final result, but with code
        // -103.
        server.refuseUploads = true;
        startRecording();
        call("requestASRStopRecord", Map.of());
        assertEquals(-103, awaitMessage("requestFinalTranslateResult", 1).get("code"));
    }
}
