// Stand-in for the SDK host's module context: the host can't be had here.
package sdk.base;

import android.content.Context;

import com.bytedance.ttgame.core.SdkConfig;

/**
 * What the host hands each module when it starts.
 */
public class ModuleContext {
    private final Context context;
    private final SdkConfig sdkConfig;

    public ModuleContext(Context context, SdkConfig sdkConfig) {
        this.context = context;
        this.sdkConfig = sdkConfig;
    }

    public Context getContext() {
        return context;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }
}
