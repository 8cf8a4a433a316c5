/*
 * Gson model of the token answer. isSuccess reads only code, so params can still be null when it
 * returns true if the field was absent.
 */
package sdk.optional.voice;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to gsdk/media/voice_msg_token: what the uploader needs.
 */
public class VoiceUploadParams {

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("params")
    public UploadParams params;

    public boolean isSuccess() {
        return code == 0;
    }

    public static class UploadParams {
        @SerializedName("user_key")
        public String userKey;

        @SerializedName("authorization")
        public String authorization;

        @SerializedName("upload_domain")
        public String uploadDomain;

        @Override
        public String toString() {
            // Leaves out authorization, so printing the params does not show that value.
            return "UploadParams{userKey='" + userKey + "', uploadDomain='" + uploadDomain + "'}";
        }
    }
}
