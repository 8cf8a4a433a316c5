/*
 * The two factory methods are the only way to build one. A success carries the file with code 0
 * and "success"; an error carries null for file.
 */
package sdk.optional.voice;

import java.io.File;

/**
 * The outcome of fetching a voice: the downloaded file, or an error code and message.
 */
public class VoiceUrlResult {
    public final File file;
    public final int code;
    public final String message;

    private VoiceUrlResult(File file, int code, String message) {
        this.file = file;
        this.code = code;
        this.message = message;
    }

    public static VoiceUrlResult success(File file) {
        return new VoiceUrlResult(file, 0, "success");
    }

    public static VoiceUrlResult error(int code, String message) {
        return new VoiceUrlResult(null, code, message);
    }

    /**
     * Tests whether a file is present rather than reading code, so the result depends only on
     * which factory made it.
     */
    public boolean isSuccess() {
        return file != null;
    }

    @Override
    public String toString() {
        return "VoiceUrlResult{file=" + file + ", code=" + code + ", message='" + message + "'}";
    }
}
