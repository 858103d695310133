/*
 * Static facade the game calls; each method passes its arguments straight on to the shared
 * SdkManager instance, the EventDispatcher, the Logger or ActivityCompat, and keeps no state of
 * its own. Methods named after Activity callbacks forward the host's lifecycle, results and
 * permission answers, so the manager sees them only if the game calls them from the matching
 * callbacks. Login, purchase, role report, share and exit requests go the same way, and their
 * outcomes return through registered XKSDKEventReceiver instances.
 */
package com.valmelor.globalsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.valmelor.globalsdk.internal.share.ShareCallback;
import com.valmelor.globalsdk.proguard.core.EventDispatcher;
import com.valmelor.globalsdk.proguard.core.SdkManager;
import com.valmelor.globalsdk.util.Logger;

/**
 * The SDK's entry point for the game.
 */
@Keep
public final class XKGlobalSDK {

    /**
     * Request code for the permission prompt below, so a permission result carrying 1001 can be
     * told apart from the game's own requests.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1001;

    /**
     * A private constructor keeps the facade from being instantiated.
     */
    private XKGlobalSDK() {
    }

    public static void attachBaseContext(@NonNull Context base) {
        SdkManager.getInstance().initPlugins(base);
    }

    public static void setLoggerEnable(boolean enable) {
        Logger.setEnable(enable);
    }

    public static void initialize(@NonNull Application app) {
        SdkManager.getInstance().initialize(app);
    }

    public static void registerSDKEventReceiver(XKSDKEventReceiver receiver) {
        EventDispatcher.addReceiver(receiver);
    }

    /**
     * Asks only for READ_PHONE_STATE. The answer arrives in the activity's own
     * onRequestPermissionsResult and reaches the SDK only if the game passes it on through
     * onRequestPermissionsResult below.
     */
    public static void requestSDKPermissions(@NonNull Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_CODE);
    }

    public static void onMainActivityCreated(@NonNull Activity a) {
        SdkManager.getInstance().onActivityCreated(a);
    }

    public static void onMainActivityPaused() {
        SdkManager.getInstance().onPause();
    }

    public static void onMainActivityResumed() {
        SdkManager.getInstance().onResume();
    }

    public static void onMainActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        SdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        SdkManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static boolean isLogged() {
        return SdkManager.getInstance().isLogged();
    }

    public static UserToken getLoggedUser() {
        return SdkManager.getInstance().getUserToken();
    }

    public static void launchLogin() {
        SdkManager.getInstance().launchLogin();
    }

    public static void logout() {
        SdkManager.getInstance().logout();
    }

    public static void launchPurchase(@NonNull PurchaseParams pp) {
        SdkManager.getInstance().purchase(pp);
    }

    public static void reportRoleInfo(@NonNull RoleInfo ri) {
        SdkManager.getInstance().submitRoleInfo(ri);
    }

    public static void shareToFacebook(@NonNull ShareCallback cb) {
        SdkManager.getInstance().share(cb);
    }

    public static void handleExitGame() {
        SdkManager.getInstance().exit();
    }
}
