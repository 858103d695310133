/*
 * Gives every SdkApi method a default, so a subclass overrides only what it needs: most methods do
 * nothing, while initPlugins, isLogged and getUserToken are final. The two final getters read the
 * SdkManager singleton. Login state therefore lives there and not in the subclass, and a subclass
 * calling isLogged sees the token that SdkManager stored.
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
 * 默认采用空实现或者简单实现.
 */
public abstract class AbstractSdkApi implements SdkApi {

    @Override
    public void initialize(@NonNull Context appContext) {
    }

    /**
     * Final and empty here; the plugin framework is started by SdkManager.initPlugins instead.
     */
    @Override
    public final void initPlugins(@NonNull Context appContext) {
    }

    @Deprecated
    @Override
    public void bindActivity(@NonNull Activity a) {
    }

    @Override
    public void onActivityCreated(@NonNull Activity a) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
    }

    @Override
    public void exit() {
    }

    @Override
    public void launchLogin() {
    }

    @Override
    public final boolean isLogged() {
        // True only while SdkManager holds a non-null user token.
        return SdkManager.getInstance().isLogged();
    }

    @Override
    public void logout() {
    }

    @Override
    public void purchase(@NonNull PurchaseParams pp) {
    }

    @Override
    public void submitRoleInfo(@NonNull RoleInfo ri) {
    }

    @Override
    public void share(@NonNull ShareCallback cb) {
    }

    @Override
    public final UserToken getUserToken() {
        return SdkManager.getInstance().getUserToken();
    }
}
