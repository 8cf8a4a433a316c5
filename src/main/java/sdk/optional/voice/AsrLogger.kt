/*
 * Sends speech recognition events to one module logger made from the SDK monitor log service,
 * giving each event a fixed key and an info, warning or debug level by kind.
 */
package sdk.optional.voice

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.IModuleLogger
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService

object AsrLogger {

    /**
     * Created when the object is first used; the non-null assertion throws if no monitor log
     * service is registered.
     */
    private val logger: IModuleLogger = ModuleManager.getService(ISdkMonitorLogService::class.java)!!
        .newModuleLogger("gsdk_asr_service")

    fun logInitResult(msg: String) {
        logger.i("init_result", msg)
    }

    fun logNotInit(tag: String) {
        // The tag is wrapped in brackets ahead of a fixed message saying initialisation was not
        // called.
        logger.w("not_init", "[$tag]未调用初始化")
    }

    fun logNoPermission(permission: String?) {
        logger.w("not_permission", "$permission 未被授予权限")
    }

    fun logMicOccupied() {
        logger.w("occupy_audio", "麦克风被占用")
    }

    fun logStartRecord(msg: String) {
        logger.d("start_record", msg)
    }

    fun logStopRecord(msg: String) {
        logger.d("stop_record", msg)
    }

    fun logCancelRecord(msg: String) {
        logger.d("cancel_record", msg)
    }


    fun logUnInit(msg: String) {
        logger.d("un_init", msg)
    }

    fun logVoiceVolume(volume: String) {
        logger.d("voice_volume", volume)
    }

    fun logAsrResult(result: String) {
        logger.d("asr_result", result)
    }

    fun logUploadResult(result: String) {
        logger.d("upload_result", result)
    }
}
