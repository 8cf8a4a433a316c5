/*
 * Forwards voice recording and playback events to one record listener and one play listener. Each
 * dispatch method checks whether it runs on the Android main thread. If so, it calls the matching
 * fire method at once; otherwise it submits that call to an executor fetched at construction.
 * Recording events (start, volume, error, tick, tick finish, complete, upload success) reach the
 * record listener, while download, play start, play error and play complete reach the play
 * listener. Every fire method null-checks its listener, so once release() has run, those events
 * and any still queued on the executor are dropped.
 */
package sdk.optional.voice;

import android.os.Looper;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;
import com.bytedance.ttgame.module.voice.api.VoiceInfo;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class VoiceListenerDispatcher {

    /**
     * Receives the download and playback events; null after release().
     */
    private IPlayVoiceListener playListener;

    /**
     * Receives the recording events; null after release().
     */
    private IRecordVoiceListener recordListener;

    /**
     * Stays null when ModuleManager returns no IMainInternalService; only dispatches made off the
     * main thread use it.
     */
    private ExecutorService executor;

    /**
     * Either listener may be null, which just silences its events. The executor is looked up once
     * here, so a service registered later is not picked up by this instance.
     */
    public VoiceListenerDispatcher(IPlayVoiceListener playListener, IRecordVoiceListener recordListener) {
        this.playListener = playListener;
        this.recordListener = recordListener;
        IMainInternalService service = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        if (service != null) {
            executor = service.getExecutor(3);
        }
    }

    /**
     * Every dispatch method below follows this pattern. A main-thread caller has the listener
     * invoked synchronously before returning. A caller on any other thread returns at once, and
     * the listener runs later on the executor.
     */
    void dispatchStart() {
        if (isMainThread()) {
            fireStart();
        } else {
            executor.execute(() -> fireStart());
        }
    }

    void dispatchVolume(double volume) {
        if (isMainThread()) {
            fireVolume(volume);
        } else {
            executor.execute(() -> fireVolume(volume));
        }
    }

    void dispatchError(int errorCode, String errorMsg) {
        if (isMainThread()) {
            fireError(errorCode, errorMsg);
        } else {
            executor.execute(() -> fireError(errorCode, errorMsg));
        }
    }

    void dispatchTick(long seconds) {
        if (isMainThread()) {
            fireTick(seconds);
        } else {
            executor.execute(() -> fireTick(seconds));
        }
    }

    void dispatchTickFinish() {

        if (isMainThread()) {
            fireTickFinish();
        } else {
            executor.execute(() -> fireTickFinish());
        }
    }

    void dispatchComplete(long seconds) {
        if (isMainThread()) {
            fireComplete(seconds);
        } else {
            executor.execute(() -> fireComplete(seconds));
        }
    }

    void dispatchUploadSuccess(VoiceInfo voiceInfo) {
        if (isMainThread()) {
            fireUploadSuccess(voiceInfo);
        } else {
            executor.execute(() -> fireUploadSuccess(voiceInfo));
        }
    }

    /**
     * The play-side dispatch methods are public, while the record-side ones above are
     * package-private.
     */
    public void dispatchDownloadSuccess(String voiceId, File file) {
        if (isMainThread()) {
            fireDownloadSuccess(voiceId, file);
        } else {
            executor.execute(() -> fireDownloadSuccess(voiceId, file));
        }
    }

    public void dispatchPlayStart(String voiceId) {
        if (isMainThread()) {
            firePlayStart(voiceId);
        } else {
            executor.execute(() -> firePlayStart(voiceId));
        }
    }

    public void dispatchPlayError(int errorCode, String errorMsg) {
        if (isMainThread()) {
            firePlayError(errorCode, errorMsg);
        } else {
            executor.execute(() -> firePlayError(errorCode, errorMsg));
        }
    }

    public void dispatchPlayComplete(String voiceId) {
        if (isMainThread()) {
            firePlayComplete(voiceId);
        } else {
            executor.execute(() -> firePlayComplete(voiceId));
        }
    }

    /**
     * Clears both listeners but leaves the executor alone; tasks already submitted still run, find
     * null listeners and do nothing.
     */
    public void release() {
        playListener = null;
        recordListener = null;
    }

    /**
     * Reads the listener field when the task runs, not when it was dispatched, so a release() in
     * between suppresses the event.
     */
    private void fireStart() {
        if (recordListener != null) {
            recordListener.onStart();
        }
    }

    private void fireVolume(double volume) {
        if (recordListener != null) {
            recordListener.onAudioVolume(volume);
        }
    }

    private void fireError(int errorCode, String errorMsg) {
        if (recordListener != null) {
            recordListener.onError(errorCode, errorMsg);
        }
    }

    private void fireTick(long seconds) {
        if (recordListener != null) {
            recordListener.onTick(seconds);
        }
    }

    private void fireTickFinish() {
        if (recordListener != null) {
            recordListener.onTickFinish();
        }
    }

    private void fireComplete(long seconds) {
        if (recordListener != null) {
            recordListener.onComplete(seconds);
        }
    }

    private void fireUploadSuccess(VoiceInfo voiceInfo) {
        if (recordListener != null) {
            recordListener.onUploadSuccess(voiceInfo);
        }
    }

    private void fireDownloadSuccess(String voiceId, File file) {
        if (playListener != null) {
            playListener.onDownLoadSuccess(voiceId, file);
        }
    }

    private void firePlayStart(String voiceId) {
        if (playListener != null) {
            playListener.onStart(voiceId);
        }
    }

    private void firePlayError(int errorCode, String errorMsg) {
        if (playListener != null) {
            playListener.onError(errorCode, errorMsg);
        }
    }

    private void firePlayComplete(String voiceId) {
        if (playListener != null) {
            playListener.onComplete(voiceId);
        }
    }

    /**
     * Compares the current thread with the main Looper's thread; the result decides between an
     * inline call and an executor hand-off.
     */
    private boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
