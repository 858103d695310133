/*
 * Declares four form-encoded POST endpoints, with paths relative to the Retrofit base URL, each
 * answering with an ApiResponse wrapper.
 */
package com.valmelor.globalsdk.proguard.request;

import com.valmelor.globalsdk.internal.api.ApiResponse;
import com.valmelor.globalsdk.proguard.core.PluginEntry;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GameApi {

    @FormUrlEncoded
    @POST("Index/updateGameRole")
    Call<ApiResponse<Void>> updateGameRole(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("Auth/activate")
    Call<ApiResponse<Void>> activate(@Field("extra") String extra);

    @FormUrlEncoded
    @POST("Auth/crash")
    Call<ApiResponse<Void>> uploadCrash(@Field("crash_log") String crashLog,
                                        @Field("mobile_model") String mobileModel,
                                        @Field("version") String version);

    @FormUrlEncoded
    @POST("Auth/update_plugins_v2")
    Call<ApiResponse<List<PluginEntry>>> updatePlugins(@Field("names") String sdkName);
}
