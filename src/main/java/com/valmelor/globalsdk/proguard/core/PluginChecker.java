/*
 * Answers whether each of four plugin packages is currently loaded, by asking the VirtualAPK
 * PluginManager for it by package name; a null lookup means not loaded.
 */
package com.valmelor.globalsdk.proguard.core;

import android.content.Context;

import com.didi.virtualapk.PluginManager;

/**
 * 插件检查器.
 */
public final class PluginChecker {

    /**
     * Same package names as in PluginConfig; the login and pay checks cover every variant, since
     * login_korea, pay_google and pay_onestore map to these same packages.
     */
    public static final String PLUGIN_BASE = "com.valmelor.globalsdk.plugin.base";
    public static final String PLUGIN_LOGIN = "com.valmelor.globalsdk.plugin.login";
    public static final String PLUGIN_PAY = "com.valmelor.globalsdk.plugin.pay";
    public static final String PLUGIN_CENTER = "com.valmelor.globalsdk.plugin.center";

    public static boolean isBaseLoaded(Context context) {
        return PluginManager.getInstance(context).getLoadedPlugin(PLUGIN_BASE) != null;
    }

    public static boolean isCenterLoaded(Context context) {
        return PluginManager.getInstance(context).getLoadedPlugin(PLUGIN_CENTER) != null;
    }

    public static boolean isLoginLoaded(Context context) {
        return PluginManager.getInstance(context).getLoadedPlugin(PLUGIN_LOGIN) != null;
    }

    public static boolean isPayLoaded(Context context) {
        return PluginManager.getInstance(context).getLoadedPlugin(PLUGIN_PAY) != null;
    }
}
