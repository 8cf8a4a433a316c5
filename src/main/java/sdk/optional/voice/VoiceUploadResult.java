package sdk.optional.voice;

/**
 * The outcome of uploading a voice: the server's new voice id, or an error code and message.
 */
public class VoiceUploadResult {
    public final String voiceId;
    public final int code;
    public final String message;

    private VoiceUploadResult(String voiceId, int code, String message) {
        this.voiceId = voiceId;
        this.code = code;
        this.message = message;
    }

    public static VoiceUploadResult success(String voiceId) {
        return new VoiceUploadResult(voiceId, 0, "success");
    }

    public static VoiceUploadResult error(int code, String message) {
        // Always carries a null voiceId, which is what isSuccess tests.
        return new VoiceUploadResult(null, code, message);
    }

    public boolean isSuccess() {
        // Judged by voiceId, not code, so success(null) reads as a failure.
        return voiceId != null;
    }

    @Override
    public String toString() {
        return "VoiceUploadResult{voiceId='" + voiceId + "', code=" + code + ", message='" + message + "'}";
    }
}
