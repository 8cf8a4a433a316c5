// Stand-in for the SDK host's remote settings service: the host can't be had here.
package com.bytedance.ttgame.main.internal.settings;

import org.json.JSONObject;

public interface IGsdkSettingsService {
    SDKSettings initSDKSettings(Object params);

    interface SDKSettings {
        void requestSDKSettings(SettingsUpdateCallback callback);
    }

    interface SettingsUpdateCallback {
        void onSettingsUpdate(JSONObject settingsJson);
    }
}
