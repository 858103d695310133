/*
 * Supplies device identifiers: a User-Agent from the http.agent property, or one rebuilt from
 * Build fields in the same Dalvik format, and the Settings.Secure Android ID.
 */
package com.valmelor.globalsdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class DeviceUtils {

    /**
     * The system's http agent, or one built like it when the property is empty.
     */
    @NonNull
    public static String getUA(Context context) {
        String ua = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(ua)) {
            return ua;
        }
        // Only reached when the property is null or empty; the form is Dalvik/2.1.0 (Linux; U;
        // Android <release>; <model> Build/<id>).
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ")";
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
