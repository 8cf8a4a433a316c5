package sdk.optional.voice;

import android.content.Context;

/**
 * The language and region sent with an uploaded voice.
 */
public interface VoiceParamsProvider {
    String getLanguageCode();

    /**
     * Region needs a context; language does not.
     */
    String getRegionCode(Context context);
}
