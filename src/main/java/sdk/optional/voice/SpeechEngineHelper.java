/*
 * Static entry points for the speech engine: a process-wide monitor is set up once, and each
 * createEngine call returns a new engine instance.
 */
package sdk.optional.voice;

import android.content.Context;
import android.util.Log;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineImpl;

public class SpeechEngineHelper {
    public static synchronized void installMonitor(Context context, String appId, String appName, String appVersion, String channel, String userID, String deviceID) {
        // The null check under the class lock makes installation happen once; later calls are
        // ignored, even with other ids.
        if (SpeechEngineImpl.getMonitor() == null) {
            SpeechMonitor monitor = new SpeechMonitor();
            // The monitor gets the engine's native version here, and appVersion is passed to it
            // separately.
            String version = SpeechEngineImpl.getVersionToNative();
            Log.e("SpeechEngine", "Monitor sdk version: " + version);
            monitor.init(context, appId, appName, version, appVersion, channel, userID, deviceID);
            SpeechEngineImpl.setMonitor(monitor);
        }
    }

    public static synchronized SpeechEngine createEngine() {
        return new SpeechEngineImpl();
    }
}
