// Stand-in for the file upload library: it can't be had here.
package com.ss.ttuploader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The upload events (one JSON object per file) recorded since the last pop.
 */
public class UploadEventManager {
    public static final UploadEventManager instance = new UploadEventManager();

    private JSONArray events = new JSONArray();

    synchronized void add(JSONObject event) {
        events.put(event);
    }

    public synchronized JSONArray popAllImageEvents() {
        JSONArray popped = events;
        events = new JSONArray();
        return popped;
    }
}
