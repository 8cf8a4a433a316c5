/*
 * Declares the single recognize call that VoiceTranslateService creates on its GSDK client, taking
 * a voice id, a target language and a timeout object.
 */
package com.bytedance.ttgame.module.vtranslate.api;

import sdk.optional.voice.TranslateResult;
import g.wrapper.baselib.ttnet.cw;
import g.wrapper.baselib.ttnet.ee;
import g.wrapper.baselib.ttnet.ei;
import g.wrapper.baselib.ttnet.fa;

public interface VoiceTranslateApi {

    @ei(a = "gsdk/media/voice_recognize")
    cw<TranslateResult> translate(@fa(a = "voice_id") String vid, @fa(a = "target_language") String language, @ee Object timeoutConfig);
}
