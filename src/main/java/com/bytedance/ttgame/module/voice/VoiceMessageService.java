/*
 * Plays voices by id in a queue and uploads recordings, with all queue state touched only on the
 * main thread. Public calls post to mainHandler, and LiveData results arrive through observeOnce
 * on that same thread. initWithConfig must run first, since it builds the file cache, repository,
 * audio controller and dispatcher that every other method uses. play appends ids to `pending`; the
 * head stays queued while it is fetched or played, and finish pops it only if it is still the
 * head. That way, late callbacks after a stop do nothing. Each voice comes from the cache if
 * present, otherwise from repository.fetchVoiceUrl.
 */
package com.bytedance.ttgame.module.voice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.voice.api.IUploadVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import sdk.optional.voice.AudioController;
import sdk.optional.voice.AudioPlayerListener;
import sdk.optional.voice.CloudVoiceRepository;
import sdk.optional.voice.DefaultAudioPlayerConfigBuilder;
import sdk.optional.voice.VoiceFileCache;
import sdk.optional.voice.VoiceListenerDispatcher;
import sdk.optional.voice.VoiceParamsProvider;
import sdk.optional.voice.VoiceUploadResult;
import sdk.optional.voice.VoiceUrlResult;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Voice messages: uploads a recording, and plays voices by id, from the local cache or downloaded.
 * LiveData is observed on the main thread, so every step runs there.
 */
public class VoiceMessageService implements IVoiceMessageService, VoiceParamsProvider {
    /** The bridge reports this code as the play side's failure. */
    private static final int PLAY_ERROR = -201;

    /**
     * Every change to `pending` goes through this handler, which serialises it on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An ArrayDeque is not thread-safe, so it is read and written only on the main thread.
     */
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private VoiceMessageConfig config;
    private VoiceFileCache fileCache;
    private CloudVoiceRepository repository;
    private AudioController audioController;
    private VoiceListenerDispatcher dispatcher;

    /**
     * The module start: nothing is kept, the service is set up by initWithConfig.
     */
    public void onInit(Context context, SdkConfig sdkConfig) {
    }

    /**
     * Calling this again replaces every helper. The dispatcher receives the config's play listener
     * and null as its second argument.
     */
    public void initWithConfig(Activity activity, VoiceMessageConfig config) {
        this.config = config;
        fileCache = new VoiceFileCache(config);
        repository = new CloudVoiceRepository(this, activity, config.getVoiceStorePath());
        audioController = new AudioController(activity);
        dispatcher = new VoiceListenerDispatcher(config.getPlayVoiceListener(), null);
    }

    /**
     * Plays the voices one after another.
     */
    public void play(List<String> voiceIds) {
        mainHandler.post(() -> {
            pending.addAll(voiceIds);
            // Playback starts only if the queue was empty before this add. For example, empty plus
            // 2 ids gives 2 == 2, so playNext runs; with one voice already queued, 3 != 2, so the
            // new ids wait. An empty list on an empty queue reaches playNext, which returns at
            // once.
            if (pending.size() == voiceIds.size()) {
                playNext();
            }
        });
    }

    /**
     * Stops playback and drops the rest of the list.
     */
    public void stop() {
        mainHandler.post(() -> {
            // The queue is cleared before stopPlay, so any finish posted by a late player callback
            // sees a different head and does not advance.
            pending.clear();
            audioController.stopPlay();
        });
    }

    /**
     * Uploads the recording kept under voiceId; on success it moves to the server's new id.
     */
    public void uploadVoice(String voiceId, IUploadVoiceListener listener) {
        // observeForever has to be called on the main thread, so the whole observation is posted
        // there.
        mainHandler.post(() -> observeOnce(repository.uploadVoice(voiceId), result -> {
            if (result.isSuccess()) {
                // The cached file is renamed to the server's id before the listener hears that id.
                fileCache.renameVoice(voiceId, result.voiceId);
                listener.onUploadSuccess(result.voiceId);
            } else {
                listener.onError(result.code, result.message);
            }
        }));
    }

    @Override
    public String getLanguageCode() {
        return ModuleManager.INSTANCE.getService(IMainInternalService.class).getCurrentLanguage();
    }

    @Override
    public String getRegionCode(Context context) {
        // Takes the country of the first configured locale, for example "US" for en-US.
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    /** The head of the list stays there while it plays. */
    private void playNext() {
        // peek, not poll: the head is removed only in finish.
        String voiceId = pending.peek();
        if (voiceId == null) {
            return;
        }
        // A cached voice plays directly, and no download success is dispatched for it.
        if (fileCache.isCached(voiceId)) {
            playFile(voiceId, fileCache.getCachedFile(voiceId));
            return;
        }
        observeOnce(repository.fetchVoiceUrl(voiceId), result -> {
            // The answer may arrive after a stop or after the head has changed; then it is dropped
            // and finish is not called.
            if (!voiceId.equals(pending.peek())) {
                return;
            }
            if (result.isSuccess()) {
                dispatcher.dispatchDownloadSuccess(voiceId, result.file);
                playFile(voiceId, result.file);
            } else {
                dispatcher.dispatchPlayError(result.code, result.message);
                // A failed fetch is reported and then skipped, so the rest of the list still
                // plays.
                finish(voiceId);
            }
        });
    }

    private void playFile(String voiceId, File file) {
        // The play config is rebuilt for each voice, so the listener reports this voiceId.
        audioController.setPlayConfig(new DefaultAudioPlayerConfigBuilder()
                .setPlayMode(config.getPlayMode())
                .setListener(new AudioPlayerListener() {
                    @Override
                    public void onStart() {
                        dispatcher.dispatchPlayStart(voiceId);
                    }

                    // Does not advance the queue; stop() has already cleared it.
                    @Override
                    public void onStop() {
                    }

                    @Override
                    public void onError(int errorCode) {
                        dispatcher.dispatchPlayError(PLAY_ERROR, "play voice " + voiceId + " failed: " + errorCode);
                        // finish is posted so the queue change stays on the main thread, whatever
                        // thread reports the error, and runs after this callback returns.
                        mainHandler.post(() -> finish(voiceId));
                    }

                    @Override
                    public void onCompletion() {
                        dispatcher.dispatchPlayComplete(voiceId);
                        mainHandler.post(() -> finish(voiceId));
                    }
                })
                .build());
        audioController.play(file);
    }

    /** Moves on to the next voice, unless the list was stopped or replaced meanwhile. */
    private void finish(String voiceId) {
        // For example, with queue [a, b], a finishing polls a and plays b. After a stop the queue
        // is empty, peek gives null, and nothing happens.
        if (voiceId.equals(pending.peek())) {
            pending.poll();
            playNext();
        }
    }

    private static <T> void observeOnce(LiveData<T> data, Observer<T> observer) {
        // The wrapper removes itself before forwarding, so the observer sees exactly one value,
        // even if one is already held at the time of observing.
        data.observeForever(new Observer<T>() {
            @Override
            public void onChanged(T value) {
                data.removeObserver(this);
                observer.onChanged(value);
            }
        });
    }
}
