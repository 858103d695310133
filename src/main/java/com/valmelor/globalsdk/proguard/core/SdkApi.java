/*
 * Declares the operations a game calls on the SDK: setup, forwarding of the host activity's
 * lifecycle and result callbacks, login state, purchase, role reporting and sharing. SdkManager
 * implements it as the entry point and forwards some of the calls to an SdkApiImpl, whose base
 * class AbstractSdkApi supplies defaults.
 */
package com.valmelor.globalsdk.proguard.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.RoleInfo;
import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.internal.share.ShareCallback;

/**
 * sdk api 定义.
 */
public interface SdkApi {

    /**
     * sdk初始化.
     *
     * @param appContext app context
     */
    void initialize(@NonNull Context appContext);

    /**
     * 初始化插件框架.
     *
     * @param appContext app context
     */
    void initPlugins(@NonNull Context appContext);

    @Deprecated
    void bindActivity(@NonNull Activity a);

    void onActivityCreated(@NonNull Activity a);

    void onResume();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                    @NonNull int[] grantResults);

    /**
     * 退出sdk清理资源.
     */
    void exit();

    void launchLogin();

    /**
     * Implementations shown report logged in exactly when getUserToken would return a non-null
     * token.
     */
    boolean isLogged();

    void logout();

    void purchase(@NonNull PurchaseParams pp);

    void submitRoleInfo(@NonNull RoleInfo ri);

    void share(@NonNull ShareCallback cb);

    UserToken getUserToken();
}
