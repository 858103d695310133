/*
 * Sends an activation request to the server once, remembered by a stored boolean flag. When the
 * flag is unset, the request is posted to the main looper after a 200 ms delay and sent
 * asynchronously. Only a successful response sets the flag, so a failed attempt is repeated on the
 * next call, and any call after a success sends nothing.
 */
package com.valmelor.globalsdk.proguard.core;

import android.os.Handler;
import android.os.Looper;

import com.valmelor.globalsdk.internal.api.RequestCallback;
import com.valmelor.globalsdk.internal.api.RetrofitX;
import com.valmelor.globalsdk.util.Preferences;

public final class ActivationHelper {

    public static final String TAG = "Activator";
    public static final String ACTIVATED_KEY = "ACTIVATED";

    public static void activate() {
        int delayMillis = 200;
        boolean activated = Preferences.getBoolean(ACTIVATED_KEY, false);
        if (!activated) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    RetrofitX.service().activate(TAG)
                            .enqueue(new RequestCallback<Void>() {

                                @Override
                                public void onSucceed(Void data) {
                                    Preferences.putBoolean(ACTIVATED_KEY, true);
                                }

                                @Override
                                public void onFailed(String reason) {
                                }
                            });
                }
            }, delayMillis);
        }
    }
}
