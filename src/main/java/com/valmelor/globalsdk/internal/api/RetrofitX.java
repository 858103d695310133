/*
 * Lazily builds one shared Retrofit stack: an OkHttp client with 30-second connect and read
 * timeouts, a Gson converter and the GameApi proxy, all aimed at a base URL fixed when the class
 * loads. Callers reach it through getInstance or service, and can create more interfaces from the
 * same Retrofit.
 */
package com.valmelor.globalsdk.internal.api;

import androidx.annotation.Keep;

import com.valmelor.globalsdk.proguard.core.AppConfig;
import com.valmelor.globalsdk.proguard.gson.GsonConverterFactory;
import com.valmelor.globalsdk.proguard.interceptor.FormBodyInterceptor;
import com.valmelor.globalsdk.proguard.interceptor.LoggingInterceptor;
import com.valmelor.globalsdk.proguard.request.GameApi;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@Keep
public final class RetrofitX {
    /**
     * Read once from the xk.api.url system property, with a built-in default, so the property must
     * be set before this class loads.
     */
    public static final String BASE_URL = System.getProperty("xk.api.url", "https://api.7105.com/");

    public static RetrofitX sInstance;

    public final Retrofit retrofit;
    public final OkHttpClient httpClient;

    public final GameApi apiService;

    public RetrofitX() {
        OkHttpClient.Builder newBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);

        // OkHttp runs application interceptors in the order they are added, so the body logger,
        // when AppConfig.enabled adds it, sees requests after the form-body interceptor has
        // handled them.
        newBuilder.addInterceptor(FormBodyInterceptor.create());
        if (AppConfig.enabled) {
            LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
            loggingInterceptor.setLevel(LoggingInterceptor.Level.BODY);
            newBuilder.addInterceptor(loggingInterceptor);
        }

        httpClient = newBuilder.build();

        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        apiService = retrofit.create(GameApi.class);
    }

    public static RetrofitX getInstance() {
        // The outer test skips locking once the instance exists; the inner test stops two threads
        // that both saw null from each building a client.
        if (sInstance == null) {
            synchronized (RetrofitX.class) {
                if (sInstance == null) {
                    sInstance = new RetrofitX();
                }
            }
        }
        return sInstance;
    }

    public static GameApi service() {
        return getInstance().apiService;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
