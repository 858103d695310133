// Stand-in for VirtualAPK's PluginManager (the plugin framework, not served). Loading a plugin reads
// the APK's package with the PackageManager and keeps it by package name; no code is loaded from it.
package com.didi.virtualapk;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {

    private static PluginManager instance;

    private final Context context;
    // Loading runs on an IO thread while the UI thread asks for loaded plugins.
    private final Map<String, PackageInfo> loadedPlugins = new ConcurrentHashMap<>();

    private PluginManager(Context context) {
        // The first call comes from Application.attachBaseContext, where the base context may not
        // have an application context yet.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new PluginManager(context);
        }
        return instance;
    }

    public void init() {
        System.out.println("[virtualapk] init");
    }

    public void loadPlugin(File apk) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new RuntimeException("can't parse plugin apk: " + apk.getAbsolutePath());
        }
        loadedPlugins.put(info.packageName, info);
        System.out.println("[virtualapk] loaded " + info.packageName + " from " + apk.getAbsolutePath());
    }

    public PackageInfo getLoadedPlugin(String packageName) {
        return loadedPlugins.get(packageName);
    }
}
