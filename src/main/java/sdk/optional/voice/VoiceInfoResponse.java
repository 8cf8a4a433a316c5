package sdk.optional.voice;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to gsdk/media/voice_msg_info: the id under which it keeps the voice.
 */
public class VoiceInfoResponse {

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("data")
    public Data data;

    /**
     * Success rests on code 0 alone; data may still be null.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public static class Data {
        @SerializedName("voice_id")
        public String voiceId;
    }
}
