package com.bytedance.ttgame.module.voice.api;

/**
 * The key under which the voice message service is registered.
 */
public interface IVoiceMessageService {
}
