// Stand-in for the SDK host's HTTP service: the host can't be had here.
package com.bytedance.ttgame.framework.module.network;

public interface IRetrofitService {
    IRetrofit createNewRetrofit(String baseUrl);

    interface IRetrofit {
        /**
         * An object of the annotated interface api whose methods make the requests.
         */
        <T> T create(Class<T> api);
    }
}
