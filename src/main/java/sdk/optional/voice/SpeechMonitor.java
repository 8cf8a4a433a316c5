package sdk.optional.voice;

import android.content.Context;

/**
 * The speech engine's monitor: it keeps the app and host values that the engine reports with.
 */
public class SpeechMonitor {
    /**
     * Public and mutable; init overwrites every field.
     */
    public Context context;
    public String appId;
    public String appName;
    public String sdkVersion;
    public String appVersion;
    public String channel;
    public String userId;
    public String deviceId;

    /**
     * Nothing is checked; nulls are kept as given.
     */
    public void init(Context context, String appId, String appName, String sdkVersion, String appVersion,
                     String channel, String userId, String deviceId) {
        this.context = context;
        this.appId = appId;
        this.appName = appName;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
        this.channel = channel;
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
