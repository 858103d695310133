/*
 * Caches the device's telephony device ID in a static field. The ID is read only when
 * READ_PHONE_STATE is granted. It falls back to an empty string on denial, on a null result or on
 * any exception.
 */
package com.valmelor.globalsdk.proguard.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Reads the device's IMEI once and keeps it; "" when it cannot be read.
 */
public final class DeviceIdProvider {

    public static String imei;

    public static void init(Context context) {
        String value = "";
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String read = tm.getDeviceId();
                if (read != null) {
                    value = read;
                }
            }
        } catch (Exception e) {
            value = "";
        }
        // Even the empty fallback is stored, so getImei does not retry after a failed read; only a
        // direct init call reads again.
        imei = value;
    }

    public static String getImei(Context context) {
        if (imei == null) {
            init(context);
        }
        return imei;
    }
}
