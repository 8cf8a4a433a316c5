/*
 * Drives the voice module end to end inside a Robolectric test, in the order a game script would
 * call it. It starts a local GsdkServer, points the SDK at its URL, builds an activity, runs
 * onInit on every ModuleLifecycle that ServiceLoader finds, and then picks the bridge named
 * "VoiceBridge". A message listener prints each bridge message and keeps the newest one per event
 * in `last`, and waitFor turns the main looper until a key shows up there. The steps are init,
 * start recording, about 1.5 s of a synthetic tone, stop, play the returned voice id, and stop the
 * server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle;
import com.bytedance.ttgame.main.internal.MainInternalService;
import com.bytedance.ttgame.sdk.module.bridge.ICommonBridgeInterface;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttgame.sdk.server.GsdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import sdk.base.ModuleContext;

/**
 * The start: does the host's part under Robolectric (the Android host here) and drives the module
 * through "VoiceBridge" as a game script does, printing every callback and bridge message.
 * Run it with: mvn -q test -Dtest=VoiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {
    /** the last message of each event */
    private final Map<String, Map<?, ?>> last = new ConcurrentHashMap<>();

    @Test
    public void run() throws Exception {
        GsdkServer server = GsdkServer.start();
        // This is assigned before the module loop below, so the local URL is already in place
        // while each onInit runs.
        ChannelConstants.GSDK_SERVER_URL = server.url();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkConfig config = new SdkConfig();
        config.appId = "example";
        MainInternalService.sdkConfig = config;
        // Each module found through the interface's own class loader gets a fresh ModuleContext
        // around the same application and config.
        for (ModuleLifecycle module : ServiceLoader.load(ModuleLifecycle.class, ModuleLifecycle.class.getClassLoader())) {
            module.onInit(new ModuleContext(activity.getApplication(), config));
        }

        ICommonBridgeInterface bridge = null;
        // If several bridges share the name, the last one found wins. If none does, bridge stays
        // null and the first onBridgeCalled throws NullPointerException.
        for (ICommonBridgeInterface each : ServiceLoader.load(ICommonBridgeInterface.class, ICommonBridgeInterface.class.getClassLoader())) {
            if (each.getName().equals("VoiceBridge")) {
                bridge = each;
            }
        }
        ICommonBridgeInterface.setCurrentActivity(activity);
        ICommonBridgeInterface.addMessageListener((event, message) -> {
            System.out.println(event + " " + message);
            last.put(event, message);
        });
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        feedMicrophone();
        // The shadow player reports every media source as 1000 ms long with no preparation delay,
        // so playback can finish in simulated time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        HashMap<String, Object> init = new HashMap<>();
        init.put("playMode", 0);
        // Both outcomes are stored under "init", so the wait below ends on success and on failure
        // alike.
        bridge.onBridgeCalled("requestASRInit", init, new IResultCallback() {
            @Override
            public void onSuccess(Map result) {
                System.out.println("requestASRInit onSuccess " + result);
                last.put("init", result);
            }

            @Override
            public void onFailed(Map result) {
                System.out.println("requestASRInit onFailed " + result);
                last.put("init", result);
            }
        });
        waitFor("init", 0);
        bridge.onBridgeCalled("requestASRStartRecord", new HashMap<>(), null);
        waitFor("requestStartRecordResult", 0);
        // Used as a pause of up to 1500 ms, which lets the microphone feed run before recording
        // stops.
        waitFor("", 1500);
        bridge.onBridgeCalled("requestASRStopRecord", new HashMap<>(), null);
        waitFor("requestFinalTranslateResult", 0);

        HashMap<String, Object> play = new HashMap<>();
        // The id is wrapped as a one-element JSON array string; for example, voiceId abc gives
        // ["abc"].
        play.put("voiceIds", "[\"" + last.get("requestFinalTranslateResult").get("voiceId") + "\"]");
        bridge.onBridgeCalled("requestASRStartPlayVoice", play, null);
        waitFor("requestFinishPlayResult", 0);
        server.stop();
    }

    /** Runs the main looper until the event has come, or for ms milliseconds. */
    private void waitFor(String event, long ms) throws InterruptedException {
        // An ms of 0 or below means waiting up to 30 s for the event.
        long end = System.currentTimeMillis() + (ms > 0 ? ms : 30000);
        while (!last.containsKey(event) && System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock by 10 ms and runs the tasks now due. The real
            // sleep then gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The microphone hears a 440 Hz tone, at the pace of 16 kHz mono 16-bit. */
    private static void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills two bytes per sample and stops before a lone trailing byte. `sample` keeps
                // counting across calls, so the sine wave stays continuous between reads.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // The amplitude is 6000 out of 32767. For example, sample 10 gives
                    // sin(2π·440·10/16000) ≈ 0.988, so value is 5926.
                    short value = (short) (6000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                try {
                    // 16000 samples of 2 bytes make 32000 bytes per second, so a 3200-byte read
                    // sleeps 100 ms and reads keep real-time pace.
                    Thread.sleep(size * 1000L / 32000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
