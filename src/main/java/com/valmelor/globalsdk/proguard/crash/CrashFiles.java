package com.valmelor.globalsdk.proguard.crash;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.File;

public final class CrashFiles {

    public static final String DIR_NAME = "crash";

    /**
     * 创建日志文件
     *
     * @return {@link File}
     */
    public static File createLogFile(@NonNull Context context) {
        File dir = getCrashDir(context);
        // File name is the current time in milliseconds plus ".log", for example
        // "1700000000000.log". Two crashes in the same millisecond map to the same file.
        return new File(dir, System.currentTimeMillis() + ".log");
    }

    /**
     * 获取日志文件数组
     *
     * @param context {@link Context}
     * @return {@link File}[]
     */
    public static File[] listCrashFiles(@NonNull Context context) {
        File dir = getCrashDir(context);
        // Returns null if the directory cannot be listed. Callers must check.
        return dir.listFiles();
    }

    /**
     * 获取日志文件夹
     *
     * @param context {@link Context}
     * @return {@link File}
     */
    public static File getCrashDir(@NonNull Context context) {
        // 应用外部文件目录下的 Download 目录
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assert externalDir != null;
        // 上一层目录：应用外部文件目录
        File parentDir = externalDir.getParentFile();
        // 存放崩溃日志的目录
        File crashDir = new File(parentDir, DIR_NAME);
        // The directory is created on demand, so callers can build file paths in it directly.
        if (!crashDir.exists()) crashDir.mkdirs();
        return crashDir;
    }

}
