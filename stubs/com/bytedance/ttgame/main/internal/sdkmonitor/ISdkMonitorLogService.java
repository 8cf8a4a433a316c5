// Stand-in for the SDK host's monitor log service: the host can't be had here.
package com.bytedance.ttgame.main.internal.sdkmonitor;

import org.json.JSONObject;

public interface ISdkMonitorLogService {
    IModuleLogger newModuleLogger(String moduleName);

    void monitorCommonLog(String event, JSONObject data);
}
