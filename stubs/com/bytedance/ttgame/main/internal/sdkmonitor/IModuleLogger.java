// Stand-in for the SDK host's module logger: the host can't be had here.
package com.bytedance.ttgame.main.internal.sdkmonitor;

public interface IModuleLogger {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String tag, String msg, Throwable tr);
}
