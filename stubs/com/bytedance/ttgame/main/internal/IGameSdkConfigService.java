// Stand-in for the SDK host's version service: the host can't be had here.
package com.bytedance.ttgame.main.internal;

public interface IGameSdkConfigService {
    String getSdkVersion();

    String getGlobalSdkVersion();
}
