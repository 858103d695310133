/*
 * The game implements these callbacks and registers them through
 * XKGlobalSDK.registerSDKEventReceiver to learn login, logout, purchase and exit results.
 */
package com.valmelor.globalsdk;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Callbacks the SDK sends to the game.
 */
@Keep
public interface XKSDKEventReceiver {
    void onLoginSucceed(@NonNull UserToken token);

    void onLoginFailed();

    void onLogout();

    void onPurchaseFailed(String reason);

    void onPurchaseSucceed();

    void onExitGame();
}
