/*
 * Logs each OkHttp call through Logger at an adjustable level. NONE logs nothing. From BASIC up it
 * logs the method and URL going out and the status code coming back. From HEADERS up it adds the
 * request headers, and only BODY adds the request body.
 */
package com.valmelor.globalsdk.proguard.interceptor;

import com.valmelor.globalsdk.util.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Logs the requests and the response codes through {@link Logger}.
 */
public class LoggingInterceptor implements Interceptor {

    public static final String TAG = "HttpLog";

    /**
     * Declaration order matters: the header check uses compareTo, so each level includes the
     * output of the ones declared before it.
     */
    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    public volatile Level level = Level.NONE;

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read once into a local so a single call sees one level even if setLevel runs on another
        // thread meanwhile.
        Level level = this.level;
        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        Logger.d(TAG, "--> " + request.method() + " " + request.url());
        if (level.compareTo(Level.HEADERS) >= 0) {
            Logger.d(TAG, request.headers().toString());
        }
        RequestBody body = request.body();
        if (level == Level.BODY && body != null) {
            if (body instanceof FormBody) {
                FormBody form = (FormBody) body;
                for (int i = 0; i < form.size(); i++) {
                    Logger.d(TAG, form.name(i) + "=" + form.value(i));
                }
            } else {
                // A body that is not a form is serialized into an in-memory buffer and shown as
                // UTF-8 text.
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                Logger.d(TAG, buffer.readString(StandardCharsets.UTF_8));
            }
        }

        Response response = chain.proceed(request);
        Logger.d(TAG, "<-- " + response.code() + " " + response.request().url());
        return response;
    }
}
