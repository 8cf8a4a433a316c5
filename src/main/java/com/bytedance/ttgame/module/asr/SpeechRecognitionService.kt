/*
 * Wraps a shared speech recognizer behind the ISpeechRecognitionService API: it records speech,
 * uploads the clip and reports the recognized text to the caller's listener. init stores the
 * activity and listener, installs callbacks on the recognizer and sets up a voice-message service
 * that stores clips in the app's external files directory. It then requests SDK settings, and the
 * recognizer itself is only initialized from that settings callback. initSuccess is set by the
 * recognizer's init callback and gates the record, stop, cancel and unInit calls, which otherwise
 * report -10002. Each recognition result is uploaded and delivered as an ASRResult, with a voice
 * id only when the upload succeeds.
 */
package com.bytedance.ttgame.module.asr

import android.Manifest
import android.app.Activity
import android.content.Context

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.settings.IGsdkSettingsService
import com.bytedance.ttgame.module.asr.api.ASRInitConfig
import com.bytedance.ttgame.module.asr.api.ASRResult
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionListener
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService
import com.bytedance.ttgame.module.asr.entity.RecognitionResult
import com.bytedance.ttgame.module.rtc.api.IRtcService
import com.bytedance.ttgame.module.voice.VoiceMessageService
import com.bytedance.ttgame.module.voice.api.IUploadVoiceListener
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils
import com.google.gson.Gson

import sdk.optional.voice.VoicePermissionRequester
import sdk.optional.voice.AudioRecordProbe
import sdk.optional.voice.SpeechRecognizer
import sdk.optional.voice.AsrLogger

import java.util.concurrent.TimeUnit

import org.json.JSONObject

import timber.log.Timber

class SpeechRecognitionService : ISpeechRecognitionService {
    private lateinit var mContext: Activity
    /**
     * Written only by the recognizer's initCallback and read by every recording call; it stays
     * false until that callback reports true, so calls made before settings arrive fail with
     * -10002.
     */
    @Volatile private var initSuccess = false
    private var mListener:ISpeechRecognitionListener? = null
    private var voiceMessageService : VoiceMessageService? = null
    private lateinit var savePath:String
    private val mGson = Gson()
    /**
     * Cluster used when the settings JSON is null or lacks the SETTINGS_ID key.
     */
    private val defaultCluster = "input"

    // The engine is only set up in the main process
    internal fun onInit(app: Context, sdkConfig: SdkConfig) {
        if (ProcessUtils.isInMainProcess(app)) {
            SpeechRecognizer.instance.configure(app, sdkConfig)
        }
    }

    override fun init(initConfig: ASRInitConfig) {
        mContext = initConfig.activity
        mListener = initConfig.initListener
        // The callbacks must be installed before prepare, because prepare can trigger recognizer
        // init and its result has to reach initSuccess.
        setRecognizerCallbacks()
        prepare(initConfig)
    }

    override fun startRecord() {
        if (!initSuccess){
            AsrLogger.logNotInit("startRecord")
            mListener?.startRecordFailed(-10002, "Uninitialized Engine")
            return
        }
        // The permission request is asynchronous; the lambda runs later with the grant flag and
        // the permission that was asked for.
        VoicePermissionRequester.requestPermissions(mContext,arrayOf(Manifest.permission.RECORD_AUDIO)){
            granted,permission ->
            run {
                if (granted){
                    // If the mic probe fails, the caller gets engineError -10003 rather than
                    // startRecordFailed, and recording does not start.
                    if (AudioRecordProbe.checkMicAvailable()){
                        (ModuleManager.getService(IRtcService::class.java))?.disableMicrophone(mContext,true)
                        SpeechRecognizer.instance.startRecord()
                    }else {
                        AsrLogger.logMicOccupied()
                        mListener?.engineError(-10003, "Audio be occupy")
                    }
                }else{
                    AsrLogger.logNoPermission(permission)
                    // For example: "doesn't grant android.permission.RECORD_AUDIO permission".
                    mListener?.startRecordFailed(-10011,
                        "doesn't grant %s permission".format(permission))
                }
            }
        }
    }

    override fun stopRecord() {
        if (!initSuccess){
            AsrLogger.logNotInit("stopRecord")
            mListener?.stopRecordFailed(-10002, "Uninitialized Engine")
            return
        }
        (ModuleManager.getService(IRtcService::class.java))?.disableMicrophone(mContext,false)
        SpeechRecognizer.instance.stopRecord()
    }

    override fun cancelRecord() {
        if (!initSuccess){
            AsrLogger.logNotInit("cancelRecord")
            mListener?.cancelRecordFailed(-10002, "Uninitialized Engine")
            return
        }
        (ModuleManager.getService(IRtcService::class.java))?.disableMicrophone(mContext,false)
        SpeechRecognizer.instance.cancelRecord()
    }

    override fun unInit() {
        if (!initSuccess){
            AsrLogger.logNotInit("unInit")
            mListener?.engineError(-10002, "Uninitialized Engine")
            return
        }
        (ModuleManager.getService(IRtcService::class.java))?.disableMicrophone(mContext,false)
        SpeechRecognizer.instance.release()
    }

    override fun playVoice(voiceIds: List<String>) {
        // Does nothing if init was never called, since voiceMessageService is still null.
        voiceMessageService?.play(voiceIds)
    }

    override fun stopVoice() {
        voiceMessageService?.stop()
    }

    private fun setRecognizerCallbacks(){
        // Each init report overwrites the flag, so a later false report also blocks recording
        // calls.
        SpeechRecognizer.instance.initCallback = { initSuccess = it }
        SpeechRecognizer.instance.resultCallback = { voiceTime, recognitionResult -> uploadVoice(voiceTime, recognitionResult) }
    }

    private fun prepare(initConfig: ASRInitConfig){
        // This can be an empty string when external storage is unavailable.
        savePath = getSavePath(initConfig.activity)

        val config = VoiceMessageConfig.Builder()
            .setVoiceStorePath(savePath)
            .setExpireTime(5, TimeUnit.MINUTES)
            .setPlayMode(initConfig.playMode)
            .setPlayVoiceListener(initConfig.playVoiceListener)
            .build()

        voiceMessageService = VoiceMessageService()
        voiceMessageService?.initWithConfig(initConfig.activity,config)

        val settingsService =  (ModuleManager.getService(IGsdkSettingsService::class.java))
        // If the settings service or its settings object is null, no callback is registered, so
        // the recognizer is never initialized and initSuccess stays false.
        val gsdkSettings = settingsService?.initSDKSettings(null)
        gsdkSettings?.requestSDKSettings(object :IGsdkSettingsService.SettingsUpdateCallback{
            override fun onSettingsUpdate(settingsJson: JSONObject?) {
                // optString returns defaultCluster when the key is absent, and a null JSON also
                // falls back to it, giving "input".
                val cluster = settingsJson?.optString(SETTINGS_ID,defaultCluster)?:defaultCluster
                SpeechRecognizer.instance.init(initConfig.activity,savePath,cluster,mListener)
            }
        })


    }

    private fun uploadVoice(voiceTime:Long, recognitionResult: RecognitionResult?) {
        // A null result is reported through finalResultFailed with no ASRResult and code -10004.
        if (recognitionResult == null){
            AsrLogger.logUploadResult("Recognition result failed, reason is jsonFormatException")
            mListener?.finalResultFailed(null, -10004, "Recognition result failed, reason is jsonFormatException")
            return
        }

        // For example, reqid "abc" becomes the upload id "rec_abc".
        val requestId = "rec_" + recognitionResult.reqid

        // Uses the text of the first result entry, or an empty string when there are no entries.
        val result = if (recognitionResult.result.size != 0 ) recognitionResult.result[0].text else ""
        voiceMessageService?.uploadVoice(requestId,object : IUploadVoiceListener{
            override fun onUploadSuccess(voiceId: String) {
                // voiceTime is set before serializing, so the JSON carries it; on the error path
                // it is not set, and the ASRResult gets a null voice id and a time of 0.
                recognitionResult.voiceTime = voiceTime
                val asrFinalResult = ASRResult(result,voiceId,voiceTime,mGson.toJson(recognitionResult))
                AsrLogger.logUploadResult("upload success, result = $asrFinalResult")
                mListener?.finalResultSuccess(asrFinalResult)
            }

            override fun onError(errorCode: Int, errorDescription: String) {
                val asrFinalResult = ASRResult(result,null,0, mGson.toJson(recognitionResult))
                AsrLogger.logUploadResult("upload failed, errorCode = $errorCode & errorMsg = $errorDescription & result = $asrFinalResult")
                mListener?.finalResultFailed(asrFinalResult,errorCode,errorDescription)
            }

        })
    }

    private fun getSavePath(ctx: Context):String{
        // Because apply is inline, the return inside it returns from getSavePath with the path
        // whether or not mkdir succeeded. A mkdir exception is only logged.
        ctx.getExternalFilesDir(DIR_NAME)?.apply {
            if (!this.exists()){
                try {
                    this.mkdir()
                }catch (e: Exception){
                    Timber.tag(TAG).e(e.toString())
                }
            }
            return this.absolutePath
        }
        // This is reached only when getExternalFilesDir returns null.
        return ""
    }

    companion object{
        const val TAG = "SpeechRecognitionService"
        /**
         * Settings key whose string value selects the recognizer cluster.
         */
        const val SETTINGS_ID = "gsdk_asr_cluster"
        private const val DIR_NAME = "ASR"
    }
}
