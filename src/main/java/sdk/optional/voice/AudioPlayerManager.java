/*
 * Plays one audio file at a time through a single MediaPlayer, doing preparation, start, stop and
 * release on a single-thread executor so they run in submission order. play() checks the file and
 * notifies onStart, then the queued task prepares the player, sets routing, requests transient
 * audio focus, seeks to any saved position and starts. While playing in MODE_NORMAL, proximity
 * sensor events switch between speaker and earpiece routing and restart the same file from its
 * current position. MediaPlayer errors restart the file up to five times before being handled as
 * completion.
 */
package sdk.optional.voice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * 策略模式中的具体策略类，封装了audio播放管理操作
 */
public class AudioPlayerManager
        implements SensorEventListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioPlayer {

    /**
     * Created lazily by prepare() and set to null by releaseResources and onError; it is read both
     * on the executor and on caller and callback threads.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Last file accepted by startPlay; route switches and error retries replay this file.
     */
    private File audioFile;
    /**
     * Counts onError calls; reset by play(), by a route switch and when a different file is
     * started.
     */
    private int retryCount;
    private Context context;

    /**
     * 监听接口，用于暴露播放过程回调状态
     */
    private AudioPlayerListener playListener;

    // 语音播放
    private AudioManager audioManager;
    // true 为扬声器模式，false 为听筒模式
    private volatile boolean speakerMode = true;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Position in milliseconds saved before a route switch so the restart resumes there; set to 0
     * on a file change and whenever playback stops.
     */
    private int lastPlayPosition;
    // 是否持有音频焦点
    private boolean hasAudioFocus = false;

    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * One thread, so prepare/start, stop and release tasks run one after another in the order they
     * were submitted.
     */
    private ExecutorService executor;

    /**
     * 播放配置信息
     */
    private AudioPlayerConfig playConfig;

    /**
     * Starts with an empty config and no listener until setConfig; system services and the
     * MediaPlayer are obtained lazily on the first prepare.
     */
    public AudioPlayerManager(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
        playConfig = new AudioPlayerConfig();

        initFocusListener();
    }

    private void initFocusListener() {

        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Every gain sets the flag; every loss, including the duckable one, clears it and
                // stops playback instead of lowering the volume.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        hasAudioFocus = true;
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        hasAudioFocus = true;
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        hasAudioFocus = true;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        hasAudioFocus = false;
                        // Stop playback
                        stop();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        hasAudioFocus = false;
                        // stop playback
                        stop();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        hasAudioFocus = false;
                        // Stop playback
                        stop();
                        break;
                    default:
                }
            }
        };
    }


    /**
     * 设置播放配置
     *
     * @param playConfig 配置信息
     */
    @Override
    public void setConfig(AudioPlayerConfig playConfig) {
        // Replaces the whole config, so the listener always comes from the new config and one
        // without a listener clears it.
        this.playConfig = playConfig;
        this.playListener = this.playConfig.getListener();
    }


    /**
     * 切换扬声器/听筒模式，模式变化时记录当前播放位置并重新播放
     */
    private void switchSpeakerMode(boolean speakerMode) {
        // Unchanged mode is a no-op, so repeated sensor events with the same reading do not
        // restart playback.
        if (speakerMode != this.speakerMode) {
            this.speakerMode = speakerMode;
            retryCount = 0;
            // The restart keeps this value because the file is the same, and the queued task seeks
            // to it; for example, switching at 4200 ms resumes at 4200 ms on the new route.
            lastPlayPosition = isPlaying() ? mediaPlayer.getCurrentPosition() : 0;
            startPlay(audioFile, true);
        }
    }

    /**
     * Speakerphone state and audio mode saved when earpiece routing is entered, restored when
     * prepare runs again in speaker mode.
     */
    private boolean savedSpeakerphone = true;
    private int savedAudioMode = AudioManager.MODE_NORMAL;

    /**
     * Runs on the executor. Returns false after queueing the player's release when setting the
     * data source or preparing fails; startPlay then reports onError(-1).
     */
    private boolean prepare() {
        Logger.debug("[AudioPlayerManager] prepare");
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null && proximitySensor == null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        if (powerManager != null && wakeLock == null) {
            // The wake lock is created only on API 21 and later; on older versions it stays null
            // and every use of it is guarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Aweme-IM:audio_player_lock");
            }
        }

        // Despite the name, this only tests whether the configured play mode is MODE_NORMAL; any
        // other mode leaves the sensor off and routing on speaker.
        boolean isEarphoneMode = playConfig.getPlayMode() == AudioManager.MODE_NORMAL;

        // 开启距离感应
        if (isEarphoneMode && sensorManager != null
                && proximitySensor != null) {
            // Registered on every prepare, including restarts after a route switch; stopPlayback
            // and a full release unregister it.
            sensorManager.registerListener(this, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);

        }


        // 听筒模式切回扬声器模式时，需要复原部分状态
        if (audioManager != null) {
            // With a wired or Bluetooth headset the speakerphone is turned off and speakerMode has
            // no effect on routing.
            if (audioManager.isWiredHeadsetOn()
                    || audioManager.isBluetoothScoOn()
                    || audioManager.isBluetoothA2dpOn()) {
                audioManager.setSpeakerphoneOn(false);
            } else {
                if (speakerMode) {
                    audioManager.setSpeakerphoneOn(savedSpeakerphone);
                    audioManager.setMode(savedAudioMode);
                } else {
                    // Saves the current state before forcing earpiece routing in communication
                    // mode, so the speaker branch can restore it on a later prepare.
                    savedSpeakerphone = audioManager.isSpeakerphoneOn();
                    savedAudioMode = audioManager.getMode();
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
        }

        // One MediaPlayer is reused across plays; reset() returns an existing one to the idle
        // state so setDataSource can be called again.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } else {
            // if mediaPlayer is already allocated.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
            // The stream type follows the mode just set: communication or call mode uses the voice
            // call stream, anything else the music stream.
            int mode = audioManager.getMode();
            if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.prepare();
        } catch (Exception e) {
            Logger.debug("[AudioPlayerManager] prepare failed -->" + e.toString());
            // The release is queued behind the current task on the same thread, so it runs only
            // after this prepare returns.
            releaseResources(false);
            return false;
        }
        return true;
    }

    @Override
    public void play(File file) {
        retryCount = 0;
        startPlay(file, true);
    }

    /**
     * Every call site passes true for start, so this guard does not return early and a new play
     * restarts the player.
     */
    private void startPlay(File file, boolean start) {
        if (isPlaying() && !start) {
            Logger.debug("[AudioPlayManager]already started");
            return;
        }
        // A missing or non-regular file fails at once on the caller thread with onError(-1) and
        // leaves audioFile unchanged.
        if ((file == null || !file.exists() || !file.isFile())) {
            if (file == null) {
                Logger.debug("[AudioPlayManager] file == null");
            } else if (!file.exists()) {
                Logger.debug("[AudioPlayManager] file不存在");
            } else if (!file.isFile()) {
                Logger.debug("[AudioPlayManager] file不是文件");
            }
            //通知播放失败
            if (playListener != null) {
                playListener.onError(-1);
            }
            return;
        }

        // Replaying the same file, as after a route switch, keeps lastPlayPosition so the queued
        // task can seek to it.
        if (!file.equals(audioFile)) {
            // 切换到新文件时重置重试次数和播放位置
            retryCount = 0;
            lastPlayPosition = 0;
        }

        this.audioFile = file;

        Logger.debug("[AudioPlayManager] start");
        // onStart fires before preparation, so a later prepare failure follows it with
        // onError(-1).
        if (playListener != null) {
            playListener.onStart();
        }

        ensureExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!prepare()) {
                        if (playListener != null) {
                            playListener.onError(-1);
                        }
                        return;
                    }
                    requestAudioFocus();
                    // Only switchSpeakerMode sets a nonzero position, so seeking happens only on
                    // route-switch restarts.
                    if (lastPlayPosition > 0) {
                        Logger.debug("[AudioPlayManager] mLastPlayPosition >0, seekTo: " + lastPlayPosition);
                        mediaPlayer.seekTo(lastPlayPosition);
                    }
                    mediaPlayer.start();

                } catch (Exception e) {
                    // Exceptions from focus, seek or start are only logged; the listener gets no
                    // call after onStart in that case.
                    Logger.debug("[AudioPlayManager] start error --> " + e.toString());
                }
            }
        });
    }

    @Override
    public void stop() {
        stopPlayback(false);
    }

    /**
     * With switchMode true it does nothing while on the earpiece; stop() passes false. The sensor
     * is unregistered at once, then the stop is either finished immediately or queued behind any
     * pending start.
     */
    public void stopPlayback(boolean switchMode) {
        if (switchMode && !speakerMode) {
            return;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // When nothing is playing, onStop is not sent, but focus is still given up and earpiece
        // state is undone.
        if (!isPlaying()) {
            Logger.error("[AudioPlayManager]already stopped");
            onPlaybackStopped();
            return;
        }
        Logger.error("[AudioPlayManager]stop");
        ensureExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.stop();
                    if (playListener != null) {
                        playListener.onStop();
                    }
                    onPlaybackStopped();
                } catch (Exception e) {
                    Logger.error("[AudioPlayManager] MediaPlayer-Stop-Error --->" + e.toString());
                }
            }
        });
    }

    /**
     * Restores speaker mode and drops the wake lock only if the earpiece route was active;
     * setReferenceCounted(false) makes one release undo every acquire. Clearing the position makes
     * the next play start from the beginning.
     */
    private void onPlaybackStopped() {
        if (!speakerMode) {
            speakerMode = true;
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            }
        }
        lastPlayPosition = 0;
        abandonAudioFocus();
    }

    @Override
    public void release() {
        releaseResources(true);
    }

    /**
     * With false, as after a failed prepare, only the player is freed; with true the task also
     * unregisters the sensor, drops a held wake lock and shuts down the executor it runs on.
     */
    private void releaseResources(boolean shutdownThread) {
        Logger.debug("[AudioPlayManager] release & shutdown = " + shutdownThread);
        ensureExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        abandonAudioFocus();
                    }
                } catch (Exception e) {
                    Logger.debug("[AudioPlayManager] release failed --> " + e.toString());
                    e.printStackTrace();
                }

                if (shutdownThread) {
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(AudioPlayerManager.this);
                    }
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    if (executor != null) {
                        // 线程池的销毁
                        executor.shutdown();
                        executor = null;
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the executor if release() shut it down or dropped it.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    private boolean isPlaying() {
        try {
            // Any exception from isPlaying counts as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Timber.tag("AudioPlayerManager").d("onCompletion");
        // Gives back focus and the proximity sensor before the listener may start the next file.
        stop();
        // Also reached from onError after six failures, so listeners get onCompletion, not
        // onError, for a file that keeps failing.
        if (playListener != null) {
            playListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The first five errors release and restart the same file; the sixth makes retryCount 6,
        // above 5, and ends as completion. Returning true marks the error handled, so MediaPlayer
        // does not also call onCompletion on its own.
        retryCount++;
        Timber.tag("AudioPlayerManager")
                .e("onError what = " + what + ", extra = " + extra + ", retryCount = " + retryCount);
        if (retryCount > 5) {
            onCompletion(mp);
        } else {
            // 首先释放掉mediaPlayer
            mp.release();
            // Nulled so prepare builds a new player; retryCount is not reset by the restart
            // because the file is unchanged.
            mediaPlayer = null;
            startPlay(audioFile, true);
        }

        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 距离传感器变化时在听筒模式和扬声器模式之间切换
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!isPlaying()) {
            return;
        }
        // A reading of exactly 0 is handled as near; any other value counts as away.
        if (0.0f == event.values[0]) {
            // 已连接有线耳机时不切换
            if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                return;
            }
            // Close_Proximity
            switchSpeakerMode(false);
            if (wakeLock != null && !wakeLock.isHeld()) {
                // Holds the proximity screen-off lock for at most 60000 ms while the device is
                // near.
                wakeLock.acquire(60000L);
            }
            return;
        }
        // Away_Proximity
        switchSpeakerMode(true);
        // Moving away returns to speaker routing and releases the lock however often it was
        // acquired.
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    /**
     * Called on the executor after prepare. The flag is set only when the request is granted, and
     * playback starts whatever the result.
     */
    public void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (hasAudioFocus) {
            return;
        }
        if (audioManager != null) {
            int result = audioManager.requestAudioFocus(focusListener
                    // Use the music stream.
                    , AudioManager.STREAM_MUSIC
                    // Request transient focus.
                    , AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
    }

    /**
     * Abandon the audio focus when finish playing and
     * remove the OnAudioFocusChangeListener
     */
    public void abandonAudioFocus() {
        // Not skipped when the flag is already cleared, as a focus loss clears it before stopping;
        // abandoning focus that is not held is harmless.
        if (audioManager == null) {
            return;
        }
        // Passes the same listener object requestAudioFocus registered, which identifies the
        // request to the audio manager.
        audioManager.abandonAudioFocus(focusListener);
        hasAudioFocus = false;
    }
}
