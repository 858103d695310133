package com.valmelor.globalsdk.mxsj.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtil {

    /**
     * The ANDROID_ID, or a random UUID when the device has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (CommonUtil.isEmpty(id)) {
            // A new UUID is made on every call, so the id changes between calls whenever
            // ANDROID_ID is empty.
            id = UUID.randomUUID().toString();
        }
        return id;
    }
}
