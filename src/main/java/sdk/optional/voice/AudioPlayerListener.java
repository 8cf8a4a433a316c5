/*
 * Playback callbacks: start, stop, error code, and reaching the end.
 */
package sdk.optional.voice;

/**
 * 播放监听接口
 */
public interface AudioPlayerListener {
    void onStart();

    void onStop();

    void onError(int errorCode);

    void onCompletion();
}
