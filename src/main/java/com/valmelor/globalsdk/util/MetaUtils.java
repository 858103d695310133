/*
 * Reads values the app declares as meta-data in its manifest. Each typed getter calls getMetaData,
 * which queries the package manager afresh on every call. It then reads one key from the returned
 * Bundle. When the bundle is absent or lacks the key, it falls back to false, null, 0 or the
 * caller's default.
 */
package com.valmelor.globalsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.valmelor.globalsdk.internal.PluginApi;

/**
 * The helper of manifest <meta-data>
 */
@PluginApi
@Keep
public final class MetaUtils {

    public static Bundle getMetaData(Context context) {
        Bundle metaData = null;

        try {
            // GET_META_DATA is needed; without that flag applicationInfo.metaData stays null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) metaData = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure metaData stays null, so every getter below returns its default.
            e.printStackTrace();
        }

        // Null when the manifest declares no meta-data or the lookup failed.
        return metaData;
    }

    public static boolean getBoolean(Context context, String key) {
        Bundle metaData = getMetaData(context);
        boolean value = false;

        if (metaData != null) {
            // A missing key yields false, the same as a declared false.
            value = metaData.getBoolean(key);
        }

        return value;
    }

    /**
     * Returns def when the manifest has no meta-data at all or the bundle lacks the key.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        Bundle metaData = getMetaData(context);
        boolean value = def;

        if (metaData != null) {
            value = metaData.getBoolean(key, def);
        }

        return value;
    }

    public static String getString(Context context, String key) {
        String value = null;

        Bundle metaData = getMetaData(context);
        if (metaData != null) {
            value = metaData.getString(key);
        }

        return value;
    }

    public static int getInt(Context context, String key) {
        int value = 0;

        Bundle metaData = getMetaData(context);
        if (metaData != null) {
            // A missing key yields 0, indistinguishable from a declared 0.
            value = metaData.getInt(key, 0);
        }

        return value;
    }
}
