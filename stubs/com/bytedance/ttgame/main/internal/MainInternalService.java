// Stand-in for the SDK host's main service: the host can't be had here.
package com.bytedance.ttgame.main.internal;

import com.bytedance.ttgame.core.SdkConfig;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainInternalService implements IMainInternalService {
    /** The configuration that the host was started with; whoever starts the host sets it. */
    public static volatile SdkConfig sdkConfig = new SdkConfig();

    private final Map<Integer, ExecutorService> executors = new ConcurrentHashMap<>();

    @Override
    public String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public ExecutorService getExecutor(int type) {
        return executors.computeIfAbsent(type, t -> Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "host-executor-" + t);
            thread.setDaemon(true);
            return thread;
        }));
    }

    @Override
    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
