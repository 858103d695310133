package com.valmelor.globalsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

@Keep
public final class PackageUtils {

    /**
     * The app's version code, or -1 when the package is not found.
     */
    public static long getVersionCode(Context context) {
        try {
            // The int version code is widened to long; real codes are positive, so -1 cannot clash
            // with one.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
