/*
 * The interface plugins call into on the host. It has three groups: outcome reports (login,
 * register, purchase, user switch, exit), host data (app id and key, context, main activity), and
 * services (logout listeners, floaters, permission requests, parameter encryption).
 */
package com.valmelor.globalsdk.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.internal.floater.Floater;

import java.util.Map;

/**
 * What the host offers to the plugins.
 */
@PluginApi
@Keep
public interface PluginHost {

    void addOnLogoutListener(@NonNull OnLogoutListener listener);

    int getAppId();

    String getAppKey();

    @NonNull
    Context getContext();

    /**
     * May return null, so plugins check it before use.
     */
    @Nullable
    Activity getMainActivity();

    void onExitGame();

    void onLoginFailed();

    void onLoginSucceed(@NonNull UserToken ut);

    void onNewRegister(@NonNull String userId);

    void onPurchaseFailed(String reason);

    void onPurchaseSucceed(int amount, String currency);

    void onSwitchedUser();

    void registerFloater(@NonNull Floater floater);

    void requestPermissions(int requestCode, @NonNull String... permissions);

    String encryptParams(@NonNull Map<String, String> params);
}
