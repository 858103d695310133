/*
 * Records every uncaught exception in the process to a log file before the process dies. install
 * registers a CrashHandler as the default uncaught exception handler and keeps whichever handler
 * it replaced. When a thread crashes, uncaughtException writes a report into a fresh file from
 * CrashFiles.createLogFile. The report holds the time, the logged-in uid, app, SDK and OS
 * versions, device details and the stack trace. It then passes the throwable to the kept handler,
 * or kills the process if there is none. CrashReporter later uploads these files.
 */
package com.valmelor.globalsdk.proguard.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.Build;
import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.XKGlobalSDK;
import com.valmelor.globalsdk.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 全局异常捕获器，在调用 {@link #uncaughtException(Thread, Throwable)} 时记录异常日志，
 * 然后交给原来的默认异常捕获器处理，没有则结束进程
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";

    /**
     * 原来的默认异常捕获器
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Used to look up this package's version info and to find the crash directory.
     */
    public Context context;

    public CrashHandler(@NonNull Context context) {
        this.context = context;
    }

    /**
     * 安装异常捕获器
     */
    public static void install(@NonNull Context context) {
        CrashHandler handler = new CrashHandler(context);
        // The previous default handler must be read before replacing it. Otherwise it is lost and
        // the crash could not be handed on. A CrashHandler installed before is replaced, not
        // chained behind, so one crash writes one log however often install is called.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // If previous is a CrashHandler whose defaultHandler is the system handler, the new
        // handler takes that system handler directly, so the chain stays one CrashHandler deep.
        handler.defaultHandler = previous instanceof CrashHandler ? ((CrashHandler) previous).defaultHandler : previous;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable e) {
        Logger.d(TAG, "uncaughtException: 捕获异常");
        // Any Exception while writing the log is swallowed here so the crash still reaches
        // defaultHandler or the kill below; an Error thrown while writing is not caught.
        try {
            writeCrashLog(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (defaultHandler != null) {
            Logger.d(TAG, "uncaughtException: 调用系统异常捕获器");
            defaultHandler.uncaughtException(thread, e);
        } else {
            // 杀死该应用进程
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 写入错误日志
     *
     * @param e 异常
     */
    private void writeCrashLog(Throwable e) throws Exception {
        // Only versionName and versionCode are read from the result; the lookup can throw
        // NameNotFoundException, which the caller catches.
        PackageInfo pinfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        // 获取异常发生时间
        CharSequence timeStamp = DateFormat
                .format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
        // 日志文件
        File logFile = CrashFiles.createLogFile(context);
        // 打印机用于写文件
        PrintWriter printer = new PrintWriter(new BufferedWriter(new FileWriter(logFile, false)));
        // 先把异常发生时间写入
        printer.println(timeStamp);
        // 登录信息
        if (XKGlobalSDK.isLogged()) {
            UserToken userToken = XKGlobalSDK.getLoggedUser();
            if (userToken != null) {
                printer.print("Logged Uid: ");
                printer.println(userToken.getUid());
            }
        }
        // 应用版本
        printer.print("App Version: ");
        // App version is written as name then code, for example "1.2.0-12".
        printer.print(pinfo.versionName);
        printer.print('-');
        printer.println(pinfo.versionCode);

        // SDK 版本
        printer.print("SDK Version: ");
        // The SDK line puts code before name, the reverse order of the app line.
        printer.print(Build.getVersionCode());
        printer.print("-");
        printer.println(Build.getVersionName());
        // 系统版本
        printer.print("OS Version: ");
        printer.print(android.os.Build.VERSION.RELEASE);
        printer.print("-");
        printer.println(android.os.Build.VERSION.SDK_INT);
        // 设备供应商
        printer.print("Vendor: ");
        printer.println(android.os.Build.MANUFACTURER);
        // 设备机型
        printer.print("Model: ");
        printer.println(android.os.Build.MODEL);
        // CPU 架构
        printer.print("CPU ABI: ");
        printer.println(android.os.Build.CPU_ABI);
        // A blank line separates the header fields from the stack trace.
        printer.println();
        // 写异常错误
        e.printStackTrace(printer);
        printer.flush();
        printer.close();
        Logger.d(TAG, "dumpException: 异常日志成功写入-" + logFile.getAbsolutePath());
    }
}
