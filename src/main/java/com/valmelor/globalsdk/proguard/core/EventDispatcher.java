/*
 * Fans SDK events (purchase, login, logout and exit) out to every registered XKSDKEventReceiver
 * through one shared static instance. Receivers are called synchronously, on the caller's thread,
 * in registration order.
 */
package com.valmelor.globalsdk.proguard.core;

import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.XKSDKEventReceiver;

import java.util.ArrayList;
import java.util.List;

public final class EventDispatcher {

    public static EventDispatcher instance = new EventDispatcher();

    public final List<XKSDKEventReceiver> receivers = new ArrayList<>();

    /**
     * Null is dropped, but duplicates are not checked, so a receiver added twice gets each event
     * twice.
     */
    public static void addReceiver(XKSDKEventReceiver r) {
        if (r != null) instance.receivers.add(r);
    }

    /**
     * Each notify method walks the shared list in order, so a receiver that throws stops delivery
     * to the receivers after it.
     */
    public static void notifyPurchaseFailed(String msg) {
        for (XKSDKEventReceiver r : instance.receivers) {
            if (r != null) r.onPurchaseFailed(msg);
        }
    }

    public static void notifyPurchaseSucceed() {
        for (XKSDKEventReceiver r : instance.receivers) {
            if (r != null) r.onPurchaseSucceed();
        }
    }

    public static void notifyLoginFailed() {
        for (XKSDKEventReceiver r : instance.receivers) {
            if (r != null) r.onLoginFailed();
        }
    }

    public static void notifyLoginSucceed(UserToken userToken) {
        for (XKSDKEventReceiver r : instance.receivers) {
            if (r != null) r.onLoginSucceed(userToken);
        }
    }

    public static void notifyLogout() {
        for(XKSDKEventReceiver r : instance.receivers) {
            if(r != null) r.onLogout();
        }
    }

    public static void notifyExitGame() {
        for(XKSDKEventReceiver r : instance.receivers) {
            if(r != null) r.onExitGame();
        }
    }
}
