/*
 * Declares the remote voice-message calls, each routed by its annotations to a path under
 * gsdk/media except downloadVoice. The lookup by voice id returns LiveData wrapping an ApiResponse
 * for observers, while the other three return a cw.
 */
package com.bytedance.ttgame.module.voice.api;

import androidx.lifecycle.LiveData;

import com.bytedance.ttgame.framework.module.network.ApiResponse;

import sdk.optional.voice.VoiceInfoResponse;
import sdk.optional.voice.VoiceUploadParams;
import sdk.optional.voice.VoiceUrlResponse;
import g.wrapper.baselib.ttnet.cw;
import g.wrapper.baselib.ttnet.eg;
import g.wrapper.baselib.ttnet.eh;
import g.wrapper.baselib.ttnet.ei;
import g.wrapper.baselib.ttnet.eu;
import g.wrapper.baselib.ttnet.fa;
import g.wrapper.baselib.ttnet.fe;
import g.wrapper.baselib.ttnet.fg;
import g.wrapper.baselib.ttnet.fs;

import java.util.Map;

public interface VoiceApi {

    @ei(a = "gsdk/media/voice_msg_url")
    LiveData<ApiResponse<VoiceUrlResponse>> fetchVoiceUrl(@fa(a = "voice_id") String voiceId);

    /**
     * Unlike the other methods, this one names no path in its annotations and takes a url argument
     * instead.
     */
    @ei
    @fe
    cw<fs> downloadVoice(@fg String url);

    @ei(a = "/gsdk/media/voice_msg_token")
    cw<VoiceUploadParams> fetchVoiceUploadParams();

    @eh
    @eu(a = "/gsdk/media/voice_msg_info")
    cw<VoiceInfoResponse> uploadVoiceInfo(@eg Map<String, String> params);
}
