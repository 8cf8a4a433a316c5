// Stand-in for the SDK host's version service: the host can't be had here.
package com.bytedance.ttgame.main.internal;

public class GameSdkConfigService implements IGameSdkConfigService {
    private static final String VERSION = "1.0.0";

    @Override
    public String getSdkVersion() {
        return VERSION;
    }

    @Override
    public String getGlobalSdkVersion() {
        return VERSION;
    }
}
