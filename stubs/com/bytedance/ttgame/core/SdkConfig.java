// Stand-in for the SDK host's configuration: the host can't be had here.
package com.bytedance.ttgame.core;

public class SdkConfig {
    public String appId;
    public int updateVersionCode;
    /** true on the host's test environment */
    public boolean mIsBoe;
}
