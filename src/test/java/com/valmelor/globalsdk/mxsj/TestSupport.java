package com.valmelor.globalsdk.mxsj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.valmelor.globalsdk.mxsj.cons.GameCons;
import com.valmelor.globalsdk.mxsj.util.CommonUtil;
import com.valmelor.globalsdk.mxsj.util.TxtUtil;
import com.valmelor.globalsdk.proguard.core.EventDispatcher;
import com.valmelor.globalsdk.proguard.core.SdkManager;
import com.valmelor.globalsdk.proguard.util.DeviceIdProvider;
import com.valmelor.globalsdk.util.Preferences;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.SdkApiServer;

/** Shared by the tests: the device as a phone, the SDK server stand-in, the looper, a clean process. */
public final class TestSupport {

    public static final File PRELOAD_DIR = new File("/data/data/com.valmelor.globalsdk.mxsj/files/DGame");
    private static SdkApiServer sdkServer;

    /** One a JVM, started before the app first builds RetrofitX (its base URL is read once). */
    public static SdkApiServer sdkServer() throws IOException {
        if (sdkServer == null) {
            sdkServer = new SdkApiServer(new File("target/test-plugin-updates"));
            sdkServer.start();
        }
        return sdkServer;
    }

    /** OpenGL ES 2.0 and the manifest's permissions, as on a phone. */
    public static void phone(Application app) {
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version goes in the upper 16 bits: 0x20000 is ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // Only these two permissions are granted, unlike StartApp, which grants every permission
        // the manifest requests.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
    }

    /** Idles the main looper, in step with the clock, while background threads work. */
    public static void runUntil(String what, BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // done is checked first, so a condition that already holds returns without idling.
        while (!done.getAsBoolean()) {
            // The limit counts wall-clock time, not looper time.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Puts the statics a new process would have back, and removes the preloaded resources. */
    public static void reset() {
        // These statics outlive an app instance within one JVM, so each test must call this before
        // starting the app again.
        GameCons.launchInit = false;
        GameCons.updateTime = "";
        GameCons.GATE_WAY = null;
        CommonUtil.isInit = false;
        CommonUtil.handler = null;
        CommonUtil.LaunchHandler = null;
        TxtUtil.txtUrlList = null;
        SdkManager.instance = null;
        // A fresh dispatcher, not null, unlike the other statics.
        EventDispatcher.instance = new EventDispatcher();
        Preferences.sInstance = null;
        DeviceIdProvider.imei = null;
        EgretNativeAndroid.last = null;
        deleteTree(PRELOAD_DIR);
    }

    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        // A missing file is a no-op, and a file that cannot be deleted is left without an error.
        f.delete();
    }
}
