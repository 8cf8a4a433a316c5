/*
 * Handles the module's startup callback. It stores the given module context in a shared static
 * field, then initialises the voice message service and the speech recognition service, in that
 * order, with that context's Android context and SDK config.
 */
package com.bytedance.ttgame.module.voice

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.asr.SpeechRecognitionService
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService

import sdk.base.ModuleContext

class Lifecycle: ModuleLifecycle {

    companion object {
        /**
         * JvmField exposes this to Java as a plain static field; it stays null until onInit runs.
         */
        @JvmField
        var moduleContext: ModuleContext? = null
    }

    override fun onInit(subModuleContext: ModuleContext) {
        moduleContext = subModuleContext
        (ModuleManager.getService(IVoiceMessageService::class.java) as VoiceMessageService).onInit(subModuleContext.context, subModuleContext.sdkConfig)
        (ModuleManager.getService(ISpeechRecognitionService::class.java) as SpeechRecognitionService).onInit(subModuleContext.context, subModuleContext.sdkConfig)
    }

}
