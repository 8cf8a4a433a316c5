/*
 * Checks, under Robolectric, that starting every ModuleLifecycle found by ServiceLoader installs a
 * SpeechMonitor built from the first config, and that a later start with another config does not
 * replace it. It also checks that the module's logging helpers write to the expected Android log
 * tags and levels.
 */
package sdk.optional.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.bytedance.speech.speechengine.SpeechEngineImpl;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ServiceLoader;

import sdk.base.ModuleContext;

/**
 * The host starts the module, and the module's logs reach the host's monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {

    /** What a host does at its start: every registered module gets onInit. */
    static void startModules(Application app, SdkConfig config) {
        // ServiceLoader finds the ModuleLifecycle implementations registered on this class loader,
        // and each one gets a fresh ModuleContext wrapping the same application and config.
        for (ModuleLifecycle module : ServiceLoader.load(ModuleLifecycle.class, ModuleLifecycle.class.getClassLoader())) {
            module.onInit(new ModuleContext(app, config));
        }
    }

    @Test
    public void hostStartInstallsTheSpeechMonitorOnce() {
        // The static monitor is cleared first, so the assertions below see only what these two
        // starts installed and nothing left from earlier.
        SpeechEngineImpl.setMonitor(null);
        Application app = RuntimeEnvironment.getApplication();
        SdkConfig first = new SdkConfig();
        first.appId = "4242";
        // appId and updateVersionCode come back as the monitor's appName and channel, with 7
        // turned into the string "7".
        first.updateVersionCode = 7;
        startModules(app, first);
        SdkConfig second = new SdkConfig();
        second.appId = "other";
        // The second start uses appId "other", and appName must still read "4242" below.
        startModules(app, second);

        // The cast throws ClassCastException if the installed monitor is not a SpeechMonitor.
        SpeechMonitor monitor = (SpeechMonitor) SpeechEngineImpl.getMonitor();
        assertSame(app, monitor.context);
        assertEquals("4242", monitor.appName);
        assertEquals("7", monitor.channel);
        assertEquals(SpeechEngineImpl.getVersionToNative(), monitor.sdkVersion);
    }

    @Test
    public void moduleLogsReachTheMonitorLogService() {
        // ShadowLog keeps entries across calls, so it is cleared before checking the four lines
        // below.
        ShadowLog.clear();
        Logger.debug("prepared");
        Logger.logStopRecord(true, "dropped");
        AsrLogger.INSTANCE.logNotInit("startRecord");
        VoiceLog.warnFormat("VoiceTag", "%d left", 3);

        // Each helper logs under its own tag. Logger and AsrLogger put a bracketed event name
        // before the text. VoiceLog writes a JSON fragment at INFO, where "%d left" with 3 becomes
        // "3 left".
        assertLogged("gsdk_voice_service", Log.DEBUG, "[voice_debug] prepared");
        assertLogged("gsdk_voice_service", Log.DEBUG, "[voice_cancel_record] dropped");
        assertLogged("gsdk_asr_service", Log.WARN, "[not_init] [startRecord]");
        assertLogged("game_debug_monitor", Log.INFO, "\"module\":\"gsdk_voice\",\"tag\":\"VoiceTag\",\"message\":\"3 left\"");
    }

    /**
     * Passes when any entry under the tag has exactly this level and contains the fragment; the
     * failure message names both.
     */
    private static void assertLogged(String tag, int level, String part) {
        assertTrue(tag + " lacks " + part, ShadowLog.getLogsForTag(tag).stream()
                .anyMatch(item -> item.type == level && item.msg.contains(part)));
    }
}
