package com.bytedance.ttgame.module.asr.entity;

import java.util.List;

/**
 * The engine's result JSON, read with Gson; voiceTime is set by the service before it is passed on.
 */
public class RecognitionResult {
    public String reqid;
    /**
     * Gson leaves this null when the JSON has no result field.
     */
    public List<Item> result;
    public long voiceTime;

    public static class Item {
        public String text;
    }
}
