// Stand-in for the SDK host's remote settings service: it answers with the settings that the host
// was given, null when none.
package com.bytedance.ttgame.main.internal.settings;

import org.json.JSONObject;

public class GsdkSettingsService implements IGsdkSettingsService {
    /** The settings JSON that the host was given; whoever starts the host sets it. */
    public static volatile JSONObject settings;

    @Override
    public SDKSettings initSDKSettings(Object params) {
        return callback -> callback.onSettingsUpdate(settings);
    }
}
