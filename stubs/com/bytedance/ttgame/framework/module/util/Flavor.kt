// Stand-in for the SDK host's build flavour: this host is the global one.
package com.bytedance.ttgame.framework.module.util

fun isCnFlavor(): Boolean = false
