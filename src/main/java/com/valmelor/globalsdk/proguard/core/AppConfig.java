package com.valmelor.globalsdk.proguard.core;

import android.text.TextUtils;

import com.valmelor.globalsdk.util.MetaUtils;

/**
 * 从 manifest 的 meta-data 中读取 app_id / app_key.
 */
public final class AppConfig {

    public static final String APP_ID_KEY = "XK_APP_ID";
    public static final String APP_KEY_KEY = "XK_APP_KEY";

    public static int cachedAppId;
    public static String cachedAppKey;

    /**
     * 如果始终读不到 {@link #APP_ID_KEY}，说明游戏接入方的 {@code manifest} 文件{@code <application>}中没有
     * 加上相应的 meta-data.
     *
     * @return app id
     */
    public static int getAppId() {
        // Only a positive id is cached, so a missing or zero value is read from meta-data again on
        // every call.
        if (cachedAppId > 0) {
            return cachedAppId;
        } else {
            cachedAppId = MetaUtils.getInt(AppContext.getContext(), APP_ID_KEY);
        }
        return cachedAppId;
    }

    /**
     * 如果始终读不到 {@link #APP_KEY_KEY}，说明游戏接入方的 {@code manifest} 文件{@code <application>}中没有
     * 加上相应的 meta-data.
     *
     * @return app key
     */
    public static String getAppKey() {
        if (!TextUtils.isEmpty(cachedAppKey)) {
            return cachedAppKey;
        } else {
            cachedAppKey = MetaUtils.getString(AppContext.getContext(), APP_KEY_KEY);
        }
        // Null becomes an empty string. An empty key is never cached, so it is read again next
        // time.
        if (cachedAppKey == null) {
            cachedAppKey = "";
        }
        return cachedAppKey;
    }

    public static boolean enabled = false;
}
