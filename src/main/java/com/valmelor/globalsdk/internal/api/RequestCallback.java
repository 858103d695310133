/*
 * Adapts Retrofit callbacks for bodies wrapped in ApiResponse into two outcomes: onSucceed with
 * the unwrapped data, or onFailed with a message string.
 */
package com.valmelor.globalsdk.internal.api;

import androidx.annotation.Keep;

import com.valmelor.globalsdk.internal.PluginApi;

import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@PluginApi
@Keep
public abstract class RequestCallback<T> implements Callback<ApiResponse<T>> {
    /**
     * Fixed messages passed to onFailed for connection errors, timeouts and non-2xx HTTP statuses,
     * in that order.
     */
    public static final String CONNECT = "网络连接失败";
    public static final String TIMEOUT = "网络连接超时";
    public static final String SERVICE = "服务器不稳定";

    public abstract void onSucceed(T data);
    public abstract void onFailed(String error);

    @Override
    public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
        t.printStackTrace();
        // A cancelled call also arrives here, but is reported to neither abstract method.
        if (!call.isCanceled()) {
            if (t instanceof SocketTimeoutException) {
                onFailed(TIMEOUT);
            } else {
                onFailed(CONNECT);
            }
        }
    }

    @Override
    public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
        if (!call.isCanceled()) {
            if (response.isSuccessful()) {
                ApiResponse<T> body = response.body();
                if (body == null) {
                    onFailed(CONNECT);
                } else {
                    // A zero code means success; for example an HTTP 200 whose body has code 1
                    // goes to onFailed with the server's own message.
                    if (body.getCode() != 0) {
                        onFailed(body.getMessage());
                    } else {
                        onSucceed(body.getData());
                    }
                }
            } else {
                onFailed(SERVICE);
            }
        }
    }
}
