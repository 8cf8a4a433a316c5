/*
 * Gson model: code 0 means success, and data, holding url and backup_url, stays null when the
 * answer lacks it.
 */
package sdk.optional.voice;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to gsdk/media/voice_msg_url.
 */
public class VoiceUrlResponse {

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("data")
    public Data data;

    public boolean isSuccess() {
        return code == 0;
    }

    public static class Data {
        @SerializedName("url")
        public String url;

        @SerializedName("backup_url")
        public String backupUrl;
    }
}
