/*
 * Server reply of the recognize call, mapped by Gson from the code, message and data keys.
 */
package sdk.optional.voice;

import com.google.gson.annotations.SerializedName;

public class TranslateResult {

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("data")
    public String data;

    /**
     * Maps server codes onto the listener's codes 0–7; e.g. -1103 gives 3, and any unlisted code
     * gives 6, which VoiceTranslateService also uses for empty bodies and network errors.
     */
    public int getErrorCode() {
        switch (code) {
            case 0:
                return 0;
            case -1001:
                return 1;
            case -1000:
                return 2;
            case -1103:
                return 3;
            case -1501:
                return 4;
            case -5000:
                return 5;
            case -1107:
                return 7;
            default:
                return 6;
        }
    }
}
