// Stand-in for the SDK host's monitor log service: it writes to android.util.Log instead of the
// host's monitor.
package com.bytedance.ttgame.main.internal.sdkmonitor;

import android.util.Log;

import org.json.JSONObject;

public class SdkMonitorLogService implements ISdkMonitorLogService {

    /**
     * Each line goes out under the module's name, with the caller's tag in front of the message.
     */
    @Override
    public IModuleLogger newModuleLogger(String moduleName) {
        return new IModuleLogger() {
            @Override
            public void d(String tag, String msg) {
                Log.d(moduleName, "[" + tag + "] " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                Log.i(moduleName, "[" + tag + "] " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                Log.w(moduleName, "[" + tag + "] " + msg);
            }

            @Override
            public void w(String tag, String msg, Throwable tr) {
                Log.w(moduleName, "[" + tag + "] " + msg, tr);
            }

            @Override
            public void e(String tag, String msg, Throwable tr) {
                Log.e(moduleName, "[" + tag + "] " + msg, tr);
            }
        };
    }

    @Override
    public void monitorCommonLog(String event, JSONObject data) {
        Log.i(event, String.valueOf(data));
    }
}
