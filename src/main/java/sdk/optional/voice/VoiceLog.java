/*
 * Sends each warning both to Timber under its tag and to the SDK monitor service as a
 * game_debug_monitor record, whose JSON holds the log type, module gsdk_voice, the tag and the
 * message.
 */
package sdk.optional.voice;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VoiceLog {

    public static void warn(String tag, String msg) {
        Timber.tag(tag).w(msg);
        sendMonitorLog("WARN", tag, msg);
    }

    public static void warnFormat(String tag, String format, Object... args) {
        // The message is formatted before anything is logged, so a format that does not match args
        // throws here.
        warn(tag, String.format(format, args));
    }

    private static void sendMonitorLog(String logType, String tag, String msg) {
        JSONObject logData = new JSONObject();
        // A JSONException only prints its trace, and the possibly partial object is still sent.
        try {
            logData.put("logType", logType);
            logData.put("module", "gsdk_voice");
            logData.put("tag", tag);
            logData.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ModuleManager.INSTANCE.getService(ISdkMonitorLogService.class)
                .monitorCommonLog("game_debug_monitor", logData);
    }
}
