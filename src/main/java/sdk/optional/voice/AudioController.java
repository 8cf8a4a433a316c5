/*
 * Front object that owns one recorder and one player, both built in the constructor, and forwards
 * recording and playback calls to them. Each call checks its target for null first. startRecord
 * and play rebuild a missing one, while the stop, config and query calls skip it.
 */
package sdk.optional.voice;

import android.content.Context;

import java.io.File;

/**
 * 管理播放和录音
 */
public class AudioController {
    private AudioRecorder recorder;
    private AudioPlayer player;
    private Context context;

    public AudioController(Context context) {
        this.context = context;
        recorder = new AudioRecordManager();
        player = new AudioPlayerManager(context);
    }

    /**
     * 可以多次配置
     */
    public void setRecordConfig(RecordingConfig config) {
        if (recorder != null) {
            recorder.setConfig(config);
        }
    }

    public void setPlayConfig(AudioPlayerConfig config) {
        if (player != null) {
            // toString() runs before the player sees the config, so a null config throws here.
            Logger.debug("[AudioController] Play config ---> " + config.toString());
            player.setConfig(config);
        }
    }

    /**
     * Rebuilds the recorder if needed, so startRecord() never fails on a null recorder.
     */
    public void startRecord() {
        if (recorder == null) {
            // 再次对 AudioRecordManager 创建
            recorder = new AudioRecordManager();
        }
        recorder.start();
    }

    public boolean isRecording() {
        if (recorder != null) {
            return recorder.isRecording();
        }
        return false;
    }

    /**
     * true cancels the recording and false stops it.
     */
    public void stopRecord(boolean cancel) {
        if (recorder != null) {
            // Cancel and stop are both left to the recorder; with no recorder neither happens and
            // nothing is rebuilt.
            if (cancel) {
                recorder.cancel();
            } else {
                recorder.stop();
            }
        }
    }

    public void play(File file) {
        if (player == null) {
            // 再次对player 进行创建
            player = new AudioPlayerManager(context);
        } else {
            player.play(file);
        }
    }

    public void stopPlay() {
        if (player != null) {
            player.stop();
        }
    }


    /**
     * 释放资源
     */
    public void release() {
        // Neither field is cleared afterwards, so later calls go to the released recorder and
        // player, not to new ones.
        if (recorder != null) {
            recorder.release();
        }
        if (player != null) {
            player.release();
        }
    }
}
