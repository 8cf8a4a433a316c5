package com.bytedance.ttgame.module.asr.api;

/**
 * The final result of one recording: the recognised text, the id under which the server keeps the
 * recording, its length in ms and the engine's raw JSON.
 */
public class ASRResult {
    private final String translateResult;
    private final String voiceId;
    private final long voiceTime;
    private final String json;

    /**
     * Nothing is checked; any string may be null, and voiceTime is in ms.
     */
    public ASRResult(String translateResult, String voiceId, long voiceTime, String json) {
        this.translateResult = translateResult;
        this.voiceId = voiceId;
        this.voiceTime = voiceTime;
        this.json = json;
    }

    public String getTranslateResult() {
        return translateResult;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public long getVoiceTime() {
        return voiceTime;
    }

    @Override
    public String toString() {
        // json is printed as it stands, without quotes around it.
        return "ASRResult{" +
                "translateResult='" + translateResult + '\'' +
                ", voiceId='" + voiceId + '\'' +
                ", voiceTime=" + voiceTime +
                ", json=" + json +
                '}';
    }
}
