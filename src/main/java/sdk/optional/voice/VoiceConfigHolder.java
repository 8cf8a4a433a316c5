/*
 * Exposes whether voice messaging is active and its VoiceMessageConfig.
 */
package sdk.optional.voice;

import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

public interface VoiceConfigHolder {
    boolean isActive();

    VoiceMessageConfig getConfig();
}
