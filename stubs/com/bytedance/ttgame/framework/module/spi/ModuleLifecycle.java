// Stand-in for the SDK host's module start hook: the host can't be had here.
package com.bytedance.ttgame.framework.module.spi;

import sdk.base.ModuleContext;

/**
 * A module's start hook, registered under this type and called by the host once it starts.
 */
public interface ModuleLifecycle {
    void onInit(ModuleContext context);
}
