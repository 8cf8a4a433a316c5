// Stand-in for the SDK host's channel settings: the host can't be had here.
package com.bytedance.ttgame.sdk.module.core.internal;

public class ChannelConstants {
    /** The SDK server's address; whoever starts the server sets it. */
    public static volatile String GSDK_SERVER_URL;
}
