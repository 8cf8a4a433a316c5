/*
 * Bridges string-named calls into the speech recognition service and turns the service's callbacks
 * back into named events. onBridgeCalled picks an operation from the method name. requestASRInit
 * is the only one that takes a result callback, and it installs two listeners on the service:
 * RecognitionListenerAdapter for recognition and recording events, and PlayVoiceListener for
 * playback. Each listener builds a HashMap of code, message and extra fields and emits it through
 * sendMessage under an event name such as requestStartRecordResult. Only the init outcome goes to
 * the result callback, and only once; all later events go through sendMessage.
 */
package sdk.optional.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.asr.api.ASRInitConfig;
import com.bytedance.ttgame.module.asr.api.ASRResult;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionListener;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.sdk.module.bridge.ICommonBridgeInterface;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Every operation fetches ISpeechRecognitionService from ModuleManager anew rather than keeping a
 * reference.
 */
public class VoiceRecognitionBridge extends ICommonBridgeInterface {

    // Translates player error codes into the codes reported over the bridge
    private static SparseIntArray errorCodeMap = new SparseIntArray();

    static {
        // Several player codes collapse onto one bridge code: -102 and -202 both become 3. Codes
        // absent from this table pass through unchanged in PlayVoiceListener.onError.
        errorCodeMap.put(-101, 2);
        errorCodeMap.put(-103, 1);
        errorCodeMap.put(-102, 3);
        errorCodeMap.put(-202, 3);
        errorCodeMap.put(-201, 4);
    }

    /**
     * Shared Gson instance, used only by startPlay to parse the id list.
     */
    private Gson gson = new Gson();

    private Handler mainHandler;

    public VoiceRecognitionBridge() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public String getName() {
        return "VoiceBridge";
    }

    @Override
    public void onBridgeCalled(String method, HashMap params, IResultCallback resultCallback) {
        // Unknown method names fall through the switch and are ignored without touching
        // resultCallback. Only requestASRInit uses resultCallback, so the other operations report
        // outcomes solely as listener events.
        switch (method) {
            case "requestASRInit":
                // playMode must be present and boxed as an Integer. The cast unboxes it, so a
                // missing key throws NullPointerException and any other numeric type throws
                // ClassCastException.
                int playMode = (int) params.get("playMode");
                initEngine(playMode, resultCallback);
                break;
            case "requestASRStartRecord":
                startRecord();
                break;
            case "requestASRStopRecord":
                stopRecord();
                break;
            case "requestASRCancelRecord":
                cancelRecord();
                break;
            case "requestASRUnInit":
                unInit();
                break;
            case "requestASRStartPlayVoice":
                // voiceIds is read as a String holding a JSON array, not as a list.
                startPlay((String) params.get("voiceIds"));
                break;
            case "requestASRStopPlayVoice":
                stopPlay();
                break;
        }
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Never claims an activity result.
        return false;
    }

    public void initEngine(int playMode, IResultCallback resultCallback) {
        Timber.v("RNVoideBridge", "initEngine");
        // Each init builds fresh listeners bound to this call's resultCallback and the current
        // activity.
        Activity activity = getCurrentActivity();
        ISpeechRecognitionService speechRecognitionService = ModuleManager.INSTANCE.getService(ISpeechRecognitionService.class);
        speechRecognitionService.init(new ASRInitConfig(activity, playMode, new RecognitionListenerAdapter(resultCallback), new PlayVoiceListener()));
    }

    public void startRecord() {
        Timber.v("RNVoideBridge", "startRecord");
        // Like the other operations below, this only forwards to the service; its success or
        // failure comes back through the listener callbacks registered in initEngine.
        ModuleManager.INSTANCE.getService(ISpeechRecognitionService.class).startRecord();
    }

    public void stopRecord() {
        Timber.v("RNVoideBridge", "stopRecord");
        ModuleManager.INSTANCE.getService(ISpeechRecognitionService.class).stopRecord();
    }

    public void cancelRecord() {
        Timber.v("RNVoideBridge", "cancelRecord");
        ModuleManager.INSTANCE.getService(ISpeechRecognitionService.class).cancelRecord();
    }

    public void unInit() {
        Timber.v("RNVoideBridge", "unInit");
        ModuleManager.INSTANCE.getService(ISpeechRecognitionService.class).unInit();
    }

    // voiceIds arrives as a JSON array of voice ids
    public void startPlay(String voiceIds) {
        Timber.v("RNVoideBridge", "startPlay");
        // The anonymous TypeToken subclass keeps the List<String> type argument that erasure would
        // otherwise lose, so Gson builds a list of strings. For example, the text ["a","b"] yields
        // a list of two ids.
        Type type = new TypeToken<List<String>>() {
        }.getType();
        ModuleManager.INSTANCE.getService(ISpeechRecognitionService.class).playVoice(gson.fromJson(voiceIds, type));
    }

    public void stopPlay() {
        Timber.v("RNVoideBridge", "stopPlay");
        ModuleManager.INSTANCE.getService(ISpeechRecognitionService.class).stopVoice();
    }

    class RecognitionListenerAdapter implements ISpeechRecognitionListener {

        /**
         * Cleared after the first init outcome, so only one onSuccess or onFailed ever reaches the
         * caller; a repeated initSuccess or initFiled is logged but not delivered.
         */
        private IResultCallback callback;

        public RecognitionListenerAdapter(IResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void initSuccess(String message) {
            Timber.v("RNVoideBridge", "initSuccess");
            HashMap map = new HashMap();
            putMessageField(map, "message", message);
            if (callback != null) {
                callback.onSuccess(map);
                callback = null;
            }
        }

        @Override
        public void initFiled(int errorCode, String errorMsg) {
            Timber.v("RNVoideBridge", "initFiled  errorCode = " + errorCode + " &errorMsg = " + errorMsg);
            HashMap map = new HashMap();
            putMessageField(map, "code", errorCode);
            putMessageField(map, "message", errorMsg);
            if (callback != null) {
                callback.onFailed(map);
                callback = null;
            }
        }

        @Override
        public void engineStart(String message) {
            Timber.v("RNVoideBridge", "engineStart");
            HashMap map = new HashMap();
            putMessageField(map, "message", message);
            // Engine and recording events go out through sendMessage, not through the init
            // callback.
            sendMessage("requestStartEngineResult", map);
        }

        @Override
        public void engineStop(String message) {
            Timber.v("RNVoideBridge", "engineStop");
            HashMap map = new HashMap();
            putMessageField(map, "message", message);
            sendMessage("requestStopEngineResult", map);
        }

        @Override
        public void engineError(int errorCode, String errorMsg) {
            Timber.v("RNVoideBridge", "engineError  errorCode = " + errorCode + " &errorMsg = " + errorMsg);
            HashMap map = new HashMap();
            putMessageField(map, "code", errorCode);
            putMessageField(map, "message", errorMsg);
            sendMessage("requestEngineErrorResult", map);
        }

        @Override
        public void startRecordSuccess() {
            Timber.v("RNVoideBridge", "startRecordSuccess");
            HashMap map = new HashMap();
            // Success and failure share the event name requestStartRecordResult. Success is marked
            // by code 0, and failure carries the engine's errorCode. Stop and cancel below follow
            // the same pairing.
            putMessageField(map, "code", 0);
            putMessageField(map, "message", "start record voice");
            sendMessage("requestStartRecordResult", map);

        }

        @Override
        public void startRecordFailed(int errorCode, String errorMsg) {
            Timber.v("RNVoideBridge", "startRecordFailed  errorCode = " + errorCode + " &errorMsg = " + errorMsg);
            HashMap map = new HashMap();
            putMessageField(map, "code", errorCode);
            putMessageField(map, "message", errorMsg);
            sendMessage("requestStartRecordResult", map);

        }

        @Override
        public void stopRecordSuccess() {
            Timber.v("RNVoideBridge", "stopRecordSuccess");
            HashMap map = new HashMap();
            putMessageField(map, "code", 0);
            putMessageField(map, "message", "stop record voice");
            sendMessage("requestStopRecordResult", map);

        }

        @Override
        public void stopRecordFailed(int errorCode, String errorMsg) {
            Timber.v("RNVoideBridge", "stopRecordFailed  errorCode = " + errorCode + " &errorMsg = " + errorMsg);
            HashMap map = new HashMap();
            putMessageField(map, "code", errorCode);
            putMessageField(map, "message", errorMsg);
            sendMessage("requestStopRecordResult", map);

        }

        @Override
        public void cancelRecordSuccess() {
            Timber.v("RNVoideBridge", "cancelRecordSuccess");
            HashMap map = new HashMap();
            putMessageField(map, "code", 0);
            putMessageField(map, "message", "cancel record voice");
            sendMessage("requestCancelRecordResult", map);

        }

        @Override
        public void cancelRecordFailed(int errorCode, String errorMsg) {
            Timber.v("RNVoideBridge", "cancelRecordFailed  errorCode = " + errorCode + " &errorMsg = " + errorMsg);
            HashMap map = new HashMap();
            putMessageField(map, "code", errorCode);
            putMessageField(map, "message", errorMsg);
            sendMessage("requestCancelRecordResult", map);

        }

        @Override
        public void partialResult(String result, String voiceId) {
            Timber.v("RNVoideBridge", "partialResult  result = " + result);
            HashMap map = new HashMap();
            putMessageField(map, "message", "partial translate result");
            putMessageField(map, "partialResult", result);
            sendMessage("requestPartialTranslateResult", map);

        }

        @Override
        public void volumeLevel(double volume) {
            Timber.v("RNVoideBridge", "volumeLevel  result = " + volume);
            HashMap map = new HashMap();
            // volume is boxed into the map as a Double.
            putMessageField(map, "code", 0);
            putMessageField(map, "volume", volume);
            sendMessage("requestVolumeLevelResult", map);

        }

        @Override
        public void translateResult(String result) {
            Timber.v("RNVoideBridge", "translateResult  result = " + result);
            HashMap map = new HashMap();
            putMessageField(map, "message", "translate result");
            putMessageField(map, "translateResult", result);
            sendMessage("requestTranslateResult", map);

        }

        @Override
        public void finalResultSuccess(ASRResult result) {
            // Success adds voiceId and voiceTime alongside the translation. The failure path below
            // sends the same event name without them, with the engine's errorCode in place of 0.
            Timber.v("RNVoideBridge", "finalResultSuccess  translate = " + result.getTranslateResult() + "voiceId = " + result.getVoiceId());
            HashMap map = new HashMap();
            putMessageField(map, "code", 0);
            putMessageField(map, "message", "final translate result success");
            putMessageField(map, "translateResult", result.getTranslateResult());
            putMessageField(map, "voiceId", result.getVoiceId());
            putMessageField(map, "voiceTime", result.getVoiceTime());
            sendMessage("requestFinalTranslateResult", map);

        }

        @Override
        public void finalResultFailed(ASRResult result, int errorCode, String errorMsg) {
            // result must be non-null, since its translation is read both for the log line and for
            // the map.
            Timber.v("RNVoideBridge", "finalResultFailed translate = " + result.getTranslateResult() + " errorCode = " + errorCode + " &errorMsg = " + errorMsg);
            HashMap map = new HashMap();
            putMessageField(map, "code", errorCode);
            putMessageField(map, "message", errorMsg);
            putMessageField(map, "translateResult", result.getTranslateResult());
            sendMessage("requestFinalTranslateResult", map);

        }
    }

    class PlayVoiceListener implements IPlayVoiceListener {
        /**
         * The constructor is private, but the enclosing class can still create instances, as
         * initEngine does.
         */
        private PlayVoiceListener() {
        }

        @Override
        public void onDownLoadSuccess(String voiceId, File file) {
            // Download success is only logged; no bridge event is emitted for it.
            Timber.i("RNVoideBridge", "download voice success, voiceId:" + voiceId);
        }

        @Override
        public void onStart(String voiceId) {
            Timber.v("RNVoideBridge", "onPlayStart  voiceId = " + voiceId);
            HashMap map = new HashMap();
            putMessageField(map, "code", 0);
            putMessageField(map, "message", "start play voice");
            putMessageField(map, "voiceId", voiceId);
            sendMessage("requestStartPlayResult", map);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Timber.v("RNVoideBridge", "onPlayError errorCode = " + errorCode + " &errorMsg = " + errorMsg);
            HashMap map = new HashMap();
            int code;
            // indexOfKey separates an absent key from a mapped one, because SparseIntArray.get on
            // a missing key returns 0 instead of the original code. Example: -201 maps to 4, while
            // an unlisted -300 is sent as -300.
            if (errorCodeMap.indexOfKey(errorCode) < 0) {
                code = errorCode;
            } else {
                code = errorCodeMap.get(errorCode);
            }
            putMessageField(map, "code", code);
            putMessageField(map, "message", errorMsg);
            // The raw -202 code, not the mapped 3, routes the error to requestStartPlayResult.
            // Every other error goes to requestFinishPlayResult, including -102, which also maps
            // to 3.
            if (errorCode == -202) {
                sendMessage("requestStartPlayResult", map);
            } else {
                sendMessage("requestFinishPlayResult", map);
            }
        }

        @Override
        public void onComplete(String voiceId) {
            Timber.v("RNVoideBridge", "onPlayComplete  voiceId = " + voiceId);
            HashMap map = new HashMap();
            putMessageField(map, "code", 0);
            putMessageField(map, "message", "play voice onComplete");
            putMessageField(map, "voiceId", voiceId);
            // Completion uses the same event as play errors other than -202, with code 0 and the
            // voiceId added.
            sendMessage("requestFinishPlayResult", map);
        }
    }

    /**
     * The single place where fields enter the payload maps; values are stored as given, including
     * null messages.
     */
    private void putMessageField(Map map, String name, Object value) {
        map.put(name, value);
    }

}
