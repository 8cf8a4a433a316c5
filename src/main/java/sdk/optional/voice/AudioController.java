package sdk.optional.voice;

import android.content.Context;

import java.io.File;

/**
 * 管理播放和录音
 */
public class AudioController {
    private AudioRecorder strategy;
    private AudioPlayer player;
    private Context context;

    public AudioController(Context context) {
        this.context = context;
        strategy = new AudioRecordManager();
        player = new AudioPlayerManager(context);
    }

    /**
     * 可以多次配置
     */
    public void setListener(RecordingConfig config) {
        if (strategy != null) {
            strategy.setConfig(config);
        }
    }

    public void play(AudioPlayerConfig config) {
        if (player != null) {
            Logger.debug("[AudioController] Play config ---> " + config.toString());
            player.setConfig(config);
        }
    }

    /**
     * Rebuilds the recorder if needed, so start() never fails on a null recorder.
     */
    public void start() {
        if (strategy == null) {
            // 再次对 AudioRecordManager 创建
            strategy = new AudioRecordManager();
        }
        strategy.start();
    }

    /**
     * Despite the name, this reports recorder state, not playback.
     */
    public boolean isPlaying() {
        if (strategy != null) {
            return strategy.isRecording();
        }
        return false;
    }

    /**
     * true cancels the recording and false stops it; nothing here changes the speaker.
     */
    public void setSpeakerphone(boolean on) {
        if (strategy != null) {
            if (on) {
                strategy.cancel();
            } else {
                strategy.stop();
            }
        }
    }

    /**
     * When player is null it is only rebuilt and the file is not played, so the first call after
     * that case plays nothing.
     */
    public void setFile(File file) {
        if (player == null) {
            // 再次对player 进行创建
            player = new AudioPlayerManager(context);
        } else {
            player.play(file);
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }


    /**
     * 释放资源
     */
    public void release() {
        if (strategy != null) {
            strategy.release();
        }
        if (player != null) {
            player.release();
        }
    }
}
