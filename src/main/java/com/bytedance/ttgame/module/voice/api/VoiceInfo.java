package com.bytedance.ttgame.module.voice.api;

/**
 * An uploaded voice message, as handed to {@link IRecordVoiceListener#onUploadSuccess}.
 */
public class VoiceInfo {
}
