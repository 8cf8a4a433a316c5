// Stand-in for the SDK host's main service: the host can't be had here.
package com.bytedance.ttgame.main.internal;

import com.bytedance.ttgame.core.SdkConfig;

import java.util.concurrent.ExecutorService;

public interface IMainInternalService {
    String getCurrentLanguage();

    /**
     * One executor per number, made once.
     */
    ExecutorService getExecutor(int type);

    SdkConfig getSdkConfig();

    boolean isDebug();
}
