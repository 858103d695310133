/*
 * Forwards debug and error messages to Android's Log only while the static enable flag is true.
 * Logging is therefore off by default, and one call turns it on for every caller.
 */
package com.valmelor.globalsdk.util;

import android.util.Log;

import androidx.annotation.Keep;

import com.valmelor.globalsdk.internal.PluginApi;

/**
 * The SDK's log; silent until enabled.
 */
@PluginApi
@Keep
public final class Logger {

    public static boolean enable = false;

    public static void setEnable(boolean enable) {
        Logger.enable = enable;
    }

    public static void d(String tag, String msg) {
        if (enable) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enable) {
            Log.e(tag, msg);
        }
    }
}
