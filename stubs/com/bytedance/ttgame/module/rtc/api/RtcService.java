// Stand-in for the SDK host's voice chat service: there is no voice chat here, it only keeps the
// microphone state.
package com.bytedance.ttgame.module.rtc.api;

import android.content.Context;

public class RtcService implements IRtcService {
    public volatile boolean microphoneDisabled;

    @Override
    public void disableMicrophone(Context context, boolean disabled) {
        microphoneDisabled = disabled;
    }
}
