/*
 * Wraps a speech engine for streaming speech recognition behind one shared instance. configure
 * installs the engine's monitoring with region-dependent endpoints and app identifiers. init
 * creates and sets up the engine, reports the outcome and attaches a message listener.
 * startRecord, stopRecord and cancelRecord then send directives and report each return code
 * through AsrLogger and the ISpeechRecognitionListener. Engine messages are handled on an executor
 * and turned into volume levels, partial and final text, or engine start, stop and error calls.
 */
package sdk.optional.voice

import android.content.Context
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.isCnFlavor
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionListener
import com.bytedance.ttgame.module.asr.entity.RecognitionResult
import com.google.gson.Gson

import sdk.base.PackageUtils
import sdk.wrapper.common_business.applog_global.AppLogHelper

import java.io.File
import java.util.concurrent.ExecutorService

import timber.log.Timber

class SpeechRecognizer private constructor() {
    /**
     * Called with true only when initEngine returns 0; the failure path does not invoke it.
     */
    var initCallback: ((Boolean) -> Unit)? = null
    /**
     * Called for the message type that also triggers translateResult, with the recording time
     * field and the parsed result, which may be null.
     */
    var resultCallback: ((Long, RecognitionResult?) -> Unit)? = null

    private object SingletonHolder {
        val holder = SpeechRecognizer()
    }

    private var speechEngine: SpeechEngine? = null
    /**
     * -1 means no engine handle; it is the fallback when no engine object exists, and release
     * resets to it.
     */
    private var engineHandle = -1L
    /**
     * Holds the start timestamp in milliseconds after a successful startRecord, then stopRecord
     * overwrites it with the elapsed time, e.g. start 10000 and stop 13500 leave 3500.
     */
    private var recordStartTime = 0L
    private var listener: ISpeechRecognitionListener? = null

    fun configure(ctx: Context, sdkConfig: SdkConfig) {
        val hostURL = if (isCnFlavor()) {
            "https://mon.monitor-cn.example/monitor/appmonitor/v2/settings"
        } else {
            "https://mon.monitor-global.example/monitor/appmonitor/v2/settings"
        }
        val reportUrl = if (isCnFlavor()){
            "https://mon.monitor-cn.example/monitor/collect/"
        } else {
            "https://mon.monitor-global.example/monitor/collect/"
        }
        // A zero updateVersionCode falls back to the installed package's version code.
        val versionCode = if (sdkConfig.updateVersionCode == 0) PackageUtils.getVersionCode(ctx) else sdkConfig.updateVersionCode
        val aid = AppLogHelper.getAid()
        val appId = sdkConfig.appId
        // The region decides both the endpoints above and which SDK version string is reported.
        val sdkVersion = if (isCnFlavor()) {
            ModuleManager.getService(IGameSdkConfigService::class.java)!!.sdkVersion
        } else {
            ModuleManager.getService(IGameSdkConfigService::class.java)!!.globalSdkVersion
        }
        SpeechEngineHelper.installMonitor(
            ctx, aid, appId, sdkVersion, versionCode.toString(), hostURL, reportUrl
        )
    }

    fun init(
        ctx: Context,
        savePath: String,
        asrCluster: String,
        listener: ISpeechRecognitionListener?
    ) {
        this.listener = listener
        // If the helper yields no engine, the handle stays -1 and every later option and directive
        // call is skipped by the safe calls.
        speechEngine = SpeechEngineHelper.createEngine()
        engineHandle = speechEngine?.createEngine() ?: -1L

        val mainService = ModuleManager.getService(IMainInternalService::class.java)!!
        // Debug builds get the most verbose engine log level plus a log directory; other builds
        // log only fatal messages.
        if (mainService.isDebug) {
            speechEngine?.setOptionString(engineHandle, "log_level", "TRACE")
            // print log path
            speechEngine?.setOptionString(engineHandle, "debug_path", getLogDirPath(ctx))
        } else {
            speechEngine?.setOptionString(engineHandle, "log_level", "FATAL")
        }
        // asr_rec_path 录音保存路径
        speechEngine?.setOptionString(engineHandle, "asr_rec_path", FileUtils.ensureRecordDir(savePath))
        speechEngine?.setOptionInt(engineHandle, "channel", 1)
        speechEngine?.setOptionString(engineHandle, "engine_name", "asr")
        // With auto stop off, recognition keeps running until stopRecord or cancelRecord sends a
        // directive.
        speechEngine?.setOptionBoolean(engineHandle, "asr_auto_stop", false)
        speechEngine?.setOptionString(engineHandle, "appid", "YOUR_APP_ID")
        speechEngine?.setOptionString(engineHandle, "asr_address", "wss://speech.asr-service.example")
        speechEngine?.setOptionString(engineHandle, "asr_uri", "/api/v1/asr/ws")
        speechEngine?.setOptionString(engineHandle, "asr_cluster", asrCluster)
        speechEngine?.setOptionBoolean(engineHandle, "enable_get_volume", true)
        speechEngine?.setOptionString(engineHandle, "recorder_data_source_type", "Recorder")
        // 标点符号
        speechEngine?.setOptionBoolean(engineHandle, "asr_show_punctuation", true)
        val errorCode = speechEngine?.initEngine(engineHandle)
        // A null code means there was no engine, and it counts as a failure just like a nonzero
        // return.
        if (errorCode == null || errorCode != 0) {
            AsrLogger.logInitResult("init Failed = $errorCode")
            listener?.initFiled(-10001, "Init Engine Failed")
        } else {
            AsrLogger.logInitResult("init success")
            initCallback?.invoke(true)
            listener?.initSuccess("Init Engine Success")
        }
        // The listener is attached after initEngine on both the success and the failure path.
        speechEngine?.setListener(SpeechMessageListener())
    }

    /**
     * The engine directive's result is not checked; only the recognition directive's code decides
     * success, and only success records the start time.
     */
    fun startRecord() {
        // 启动引擎
        speechEngine?.sendDirective(engineHandle, 2001, "")
        // 启动识别
        val errorCode = speechEngine?.sendDirective(engineHandle, 1000, "")
        if (errorCode == null || errorCode != 0) {
            AsrLogger.logStartRecord("start record failed = $errorCode")
            listener?.startRecordFailed(-10006, "ASR errorCode = $errorCode")
        } else {
            AsrLogger.logStartRecord("start record success")
            recordStartTime = System.currentTimeMillis()
            listener?.startRecordSuccess()
        }
    }

    fun stopRecord() {
        // Turns the stored start time into the elapsed recording time before stopping;
        // resultCallback later receives this value.
        recordStartTime = System.currentTimeMillis() - recordStartTime
        // 结束录音
        val errorCode = speechEngine?.sendDirective(engineHandle, 1100, "")
        if (errorCode == null || errorCode != 0) {
            AsrLogger.logStopRecord("stop record failed = $errorCode")
            listener?.stopRecordFailed(-10007, "ASR errorCode = $errorCode")
        } else {
            AsrLogger.logStopRecord("stop record success")
            listener?.stopRecordSuccess()
        }
    }

    /**
     * Uses the same directive as release and, unlike stopRecord, leaves recordStartTime untouched.
     */
    fun cancelRecord() {
        // 结束录音
        val errorCode = speechEngine?.sendDirective(engineHandle, 1001, "")
        if (errorCode == null || errorCode != 0) {
            AsrLogger.logCancelRecord("cancel record failed = $errorCode")
            listener?.cancelRecordFailed(-10008, "ASR errorCode = $errorCode")
        } else {
            AsrLogger.logCancelRecord("cancel record success")
            listener?.cancelRecordSuccess()
        }
    }

    fun release() {
        // Sends the same directive as cancelRecord and only logs the outcome; the listener is not
        // notified.
        val errorCode = speechEngine?.sendDirective(engineHandle, 1001, "")
        AsrLogger.logUnInit("unInit ${if (errorCode == null || errorCode != 0) "failed = $errorCode" else "success"}")
        // Only a live handle clears the engine, so a release before init or a second release just
        // logs.
        if (engineHandle != -1L) {
            engineHandle = -1L
            speechEngine = null
        }
    }

    private fun getLogDirPath(context: Context): String {
        val externalFilesDir: File? = context.getExternalFilesDir("speech_log")
        // Without external storage the debug path is an empty string.
        if (externalFilesDir == null) {
            return ""
        }
        if (!externalFilesDir.exists()) {
            // An exception from mkdir is only logged, and the path is returned anyway.
            try {
                externalFilesDir.mkdir()
            } catch (e: Exception) {
                Timber.tag("SpeechRecognitionService")
                    .e(e.toString())
            }
        }
        return externalFilesDir.absolutePath
    }

    private inner class SpeechMessageListener : SpeechEngine.SpeechListener {
        private val gson = Gson()
        /**
         * Messages run on this executor; if the service or the executor is missing, the safe call
         * drops every message.
         */
        private val executor: ExecutorService? =
            ModuleManager.getService(IMainInternalService::class.java)?.getExecutor(3)

        override fun onSpeechMessage(type: Int, data: ByteArray, len: Int) {
            executor?.execute {
                // Type 1400 payloads are not decoded and only their length is logged. The empty
                // content parses to null, so no listener call matches.
                val content = if (type == 1400) {
                    Timber.tag("SpeechRecognitionService")
                        .i("Message type: $type data len: $len")
                    ""
                } else {
                    String(data)
                }

                when (type) {
                    // 录音音量
                    1600 -> {
                        AsrLogger.logVoiceVolume(content)
                        // An empty payload counts as volume 0.0; otherwise the text is parsed as a
                        // number, e.g. "0.42" gives 0.42.
                        listener?.volumeLevel(if (content.isEmpty()) 0.0 else content.toDouble())
                    }

                    // ASR 识别结果
                    else -> {
                        // Malformed JSON yields null instead of an exception, so the message still
                        // reaches the type switch.
                        val asrResult = try {
                            gson.fromJson(content, RecognitionResult::class.java)
                        } catch (e: Exception) {
                            null
                        }

                        AsrLogger.logAsrResult("type = $type, asrResult = $asrResult")

                        // Only the first entry's text is used; a null result or an empty list
                        // gives an empty string.
                        val result = if (asrResult != null && asrResult.result != null && asrResult.result.isNotEmpty()) {
                            asrResult.result[0].text
                        } else {
                            ""
                        }

                        // Types other than these five are logged above and otherwise ignored.
                        when (type) {
                            1001 -> {
                                listener?.engineStart(content)
                            }
                            1201 -> {
                                listener?.partialResult(result, content)
                            }
                            1204 -> {
                                // Passes recordStartTime, which holds the elapsed time once
                                // stopRecord has run.
                                resultCallback?.invoke(recordStartTime, asrResult)
                                listener?.translateResult(result)
                            }
                            1002 -> {
                                listener?.engineStop(content)
                            }
                            1003 -> {
                                AsrLogger.logStopRecord("engine error = $content")
                                listener?.engineError(-10005, content)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The private constructor makes this the only instance.
         */
        val instance = SingletonHolder.holder
    }
}
