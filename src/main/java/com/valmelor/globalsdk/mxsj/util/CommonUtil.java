package com.valmelor.globalsdk.mxsj.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.valmelor.globalsdk.mxsj.cons.GameCons;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared client state (handlers, flags) and small helpers.
 */
public class CommonUtil {
    // Receives the launch screen's progress and startGame messages.
    public static Handler LaunchHandler;
    // Receives the game's commands (see ExternalInterfaceUtil).
    public static Handler handler;
    // The SDK event receiver is registered once per process.
    public static boolean isInit = false;
    // The CDN's default.res.json text of the current round.
    public static StringBuffer remoteDefaultDataSB;

    public static boolean isEmpty(String str) {
        // Only null and "" count as empty. A string of whitespace does not.
        return str == null || str.equals("");
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The folder preloaded files go to: PRELOAD_PATH + NAME_SPACE + "/".
     */
    public static String getTargetDir() {
        // PRELOAD_PATH must end with '/' for this to be a subfolder. A null part is joined as the
        // text "null".
        return GameCons.PRELOAD_PATH + GameCons.NAME_SPACE + "/";
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // Folders and missing paths are left alone. A failed delete is ignored.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Deletes the whole preload folder.
     */
    public static void deletePreloadDir() {
        // This removes PRELOAD_PATH itself with every NAME_SPACE folder in it, not only
        // getTargetDir().
        deleteRecursive(new File(GameCons.PRELOAD_PATH));
    }

    private static void deleteRecursive(File file) {
        if (!file.exists()) {
            return;
        }
        // Children go first, because File.delete fails on a folder that is not empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when the folder cannot be read.
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    /**
     * The directory part of a path, up to its last '/': "a/b/c.png" gives "a/b".
     */
    public static String getFileDirByUrl(String filePath) {
        // A trailing '/' is dropped, so "a/b/" gives "a/b". A path with no '/' gives "".
        int index = filePath.lastIndexOf("/");
        if (index == -1) {
            return "";
        }
        return filePath.substring(0, index);
    }

    /**
     * Rounds to scale decimals. NaN gives 0.0 (Math.round(NaN) is 0).
     */
    public static double formatDouble(double d, int scale) {
        // For example, 3.14159 with scale 2 gives round(314.159) / 100 = 3.14. Math.round clamps
        // very large products to the long range.
        double factor = Math.pow(10, scale);
        return Math.round(d * factor) / factor;
    }

    public static String getStamp() {
        // Uses the device's time zone and the default locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    public static void showMarket(Activity activity) {
        try {
            // No launch intent means the Play Store is missing or disabled, so the web page is
            // opened instead.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            if (intent == null) {
                //未安装Google Play，使用浏览器打开
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + GameCons.appPackageName)));
                return;
            }
            ComponentName cn = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
            intent.setComponent(cn);
            intent.setData(Uri.parse("market://details?id=" + GameCons.appPackageName));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + GameCons.appPackageName)));
        }
    }
}
