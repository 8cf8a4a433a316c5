package com.bytedance.ttgame.module.asr.api;

import java.util.List;

/**
 * Speech recognition with upload of the recording, and playback of voice messages by id.
 */
public interface ISpeechRecognitionService {
    void init(ASRInitConfig initConfig);

    void startRecord();

    void stopRecord();

    void cancelRecord();

    void unInit();

    /**
     * Takes ids like an ASRResult's voiceId, as the example plays one after recording.
     */
    void playVoice(List<String> voiceIds);

    void stopVoice();
}
