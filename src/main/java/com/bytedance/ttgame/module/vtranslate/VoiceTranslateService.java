/*
 * Sends a stored voice message's id and the app's current language to the recognize call and
 * reports the outcome to a listener. translate builds a fresh API client on the GSDK server URL,
 * attaches a timeout object and passes an anonymous callback to the returned cw. The callback's
 * response method turns the TranslateResult body into onSuccess or onFail, and its Throwable
 * method turns a failure into onFail.
 */
package com.bytedance.ttgame.module.vtranslate;

import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateListener;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateService;
import com.bytedance.ttgame.module.vtranslate.api.VoiceTranslateApi;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;

import sdk.optional.voice.TranslateResult;
import g.wrapper.baselib.ttnet.cw;
import g.wrapper.baselib.ttnet.cz;
import g.wrapper.baselib.ttnet.dt;
import g.wrapper.baselib.ttnet.go;

public class VoiceTranslateService implements IVoiceTranslateService {

    @Override
    public void translate(String vid, final IVoiceTranslateListener listener) {
        // Without a listener there is nobody to report to, so no request is sent.
        if (listener == null) {
            return;
        }
        VoiceTranslateApi api = ModuleManager.INSTANCE.getService(IRetrofitService.class)
                .createNewRetrofit(ChannelConstants.GSDK_SERVER_URL).create(VoiceTranslateApi.class);

        IMainInternalService service = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        String currentLanguage = service.getCurrentLanguage();
        // 连接、读、写超时均为 60 秒
        go timeoutConfig = new go();
        timeoutConfig.c = 60 * 1000L;
        timeoutConfig.d = 60 * 1000L;
        timeoutConfig.e = 60 * 1000L;
        api.translate(vid, currentLanguage, timeoutConfig).a(new cz<TranslateResult>() {
            @Override
            public void a(cw<TranslateResult> call, dt<TranslateResult> response) {
                // A null response is ignored, so in that case the listener gets no call at all.
                if (response != null) {
                    TranslateResult body = response.f();
                    // An empty body is reported as code 6, the same code getErrorCode gives for
                    // unknown server codes.
                    if (body == null) {
                        listener.onFail(6, "no value");
                        return;
                    }
                    // Both a zero code and the exact message "success" are needed; code 0 with any
                    // other message goes to onFail with getErrorCode() returning 0.
                    if (body.code == 0 && "success".equals(body.message)) {
                        listener.onSuccess(body.data);
                    } else {
                        listener.onFail(body.getErrorCode(), body.message);
                    }
                }
            }

            @Override
            public void a(cw<TranslateResult> call, Throwable t) {
                // Every transport failure becomes code 6 with a fixed message, and the Throwable
                // is not passed on.
                listener.onFail(6, "network error");
            }
        });
    }
}
