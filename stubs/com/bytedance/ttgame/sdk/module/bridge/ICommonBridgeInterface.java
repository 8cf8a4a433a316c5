// Stand-in for the SDK host's script bridge: the host can't be had here. The host marks the
// current activity and listens to the messages that bridges send.
package com.bytedance.ttgame.sdk.module.bridge;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A bridge that game scripts call by its name.
 */
public abstract class ICommonBridgeInterface {

    public interface MessageListener {
        void onMessage(String event, Map message);
    }

    private static final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public static void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public abstract String getName();

    public abstract void onBridgeCalled(String method, HashMap params, IResultCallback resultCallback);

    public abstract boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Hands the message to each of the host's listeners.
     */
    public void sendMessage(String event, Map message) {
        for (MessageListener listener : listeners) {
            listener.onMessage(event, message);
        }
    }
}
