/*
 * Routes voice messaging events to a module logger made from the SDK monitor log service, keying
 * each event with a fixed voice_ tag and choosing a debug, info, warning or error level. Every
 * method is JvmStatic, so Java callers reach it without the INSTANCE reference.
 */
package sdk.optional.voice

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.IModuleLogger
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService

object Logger {

    private val logger: IModuleLogger = ModuleManager.getService(ISdkMonitorLogService::class.java)!!
            .newModuleLogger("gsdk_voice_service")

    @JvmStatic
    fun logVoiceMonitor(msg: String) {
        logger.d("voice_monitor", msg)
    }

    @JvmStatic
    fun logVoiceMonitorError(msg: String) {
        // Error and warning calls pass null as a third argument, while debug and info calls use
        // the two-argument form.
        logger.e("voice_monitor", msg, null)
    }

    @JvmStatic
    fun logVoicePermission(msg: String) {
        logger.w("voice_permission", msg, null)
    }

    @JvmStatic
    fun logStartPlay(msg: String) {
        logger.d("voice_start_play", msg)
    }

    @JvmStatic
    fun logStopPlay(msg: String) {
        logger.d("voice_stop_play", msg)
    }

    @JvmStatic
    fun logStartRecord(msg: String) {
        logger.d("voice_start_record", msg)
    }

    /**
     * Logs a stopped recording when [drop] is false, otherwise a cancelled one.
     */
    @JvmStatic
    @JvmOverloads
    fun logStopRecord(drop: Boolean? = false, msg: String) {
        // Only an explicit false picks the stop tag; true and null both log as a cancel, e.g. drop
        // = null gives voice_cancel_record.
        val tag = when (drop) {
            false -> "voice_stop_record"
            else -> "voice_cancel_record"
        }
        logger.d(tag, msg)
    }

    @JvmStatic
    fun debug(msg: String) {
        logger.d("voice_debug", msg)
    }

    @JvmStatic
    fun info(msg: String) {
        logger.i("voice_info", msg)
    }

    @JvmStatic
    fun error(msg: String) {
        logger.e("voice_error", msg, null)
    }

    @JvmStatic
    fun logReleaseRecord(msg: String) {
        logger.d("voice_release_record", msg)
    }
}
