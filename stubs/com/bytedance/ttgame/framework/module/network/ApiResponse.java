// Stand-in for the SDK host's HTTP service: the host can't be had here.
package com.bytedance.ttgame.framework.module.network;

/**
 * An HTTP answer (code is its status) or, with code 0, the failure that kept it from coming.
 */
public class ApiResponse<T> {
    public final int code;
    public final T body;
    public final String errorMessage;

    public ApiResponse(int code, T body, String errorMessage) {
        this.code = code;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
