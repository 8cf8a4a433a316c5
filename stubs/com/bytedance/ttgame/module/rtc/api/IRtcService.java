// Stand-in for the SDK host's voice chat service: the host can't be had here.
package com.bytedance.ttgame.module.rtc.api;

import android.content.Context;

public interface IRtcService {
    void disableMicrophone(Context context, boolean disabled);
}
