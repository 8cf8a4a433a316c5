// Stand-in for the SDK host's bridge callback: the host can't be had here.
package com.bytedance.ttgame.sdk.module.bridge;

import java.util.Map;

public interface IResultCallback {
    void onSuccess(Map result);

    void onFailed(Map result);
}
