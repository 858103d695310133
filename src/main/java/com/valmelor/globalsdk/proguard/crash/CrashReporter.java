/*
 * Uploads the crash logs that CrashHandler wrote and removes those the server accepted. report
 * builds a reporter and lists the crash directory on the calling thread, then sends each file's
 * text on an IO thread. Each file is sent with a device string and an OS string. A file is deleted
 * only after isSuccessful approves its response, so failed files stay for a later report call.
 */
package com.valmelor.globalsdk.proguard.crash;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.internal.api.ApiResponse;
import com.valmelor.globalsdk.internal.api.RetrofitX;
import com.valmelor.globalsdk.util.FileIOUtils;
import com.valmelor.globalsdk.util.Logger;
import com.valmelor.globalsdk.util.ThreadExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public final class CrashReporter {

    public static final String TAG = "CrashLogReport";
    public Context context;

    public CrashReporter(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Returns at once; network work and deletion run later on the IO thread, and nothing is done
     * if the directory is empty or cannot be listed.
     */
    private void uploadCrashLogs() {
        final File[] files = CrashFiles.listCrashFiles(context);
        if (files != null && files.length > 0) {
            // Device model is sent as "Brand(Model)" and OS version as "Release(SdkInt)", for
            // example "14(34)".
            final String deviceModel = Build.BRAND + "(" + Build.MODEL + ")";
            final String osVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";

            ThreadExecutor.runOnIoThread(new Runnable() {
                @Override
                public void run() {
                    // 上报成功的日志文件，稍后删除
                    List<File> uploadSuccessFiles = new ArrayList<>();
                    for (File file : files) {
                        Logger.d(TAG, "startReport: " + "上报崩溃日志" + "  - " + file.getName());
                        String content = FileIOUtils.readFile2String(file);
                        // One synchronous request per file; execute blocks, which is acceptable
                        // only because this runs on the IO thread.
                        Call<ApiResponse<Void>> call = RetrofitX.service().uploadCrash(content, deviceModel, osVersion);
                        try {
                            Response<ApiResponse<Void>> response = call.execute();
                            if (isSuccessful(response)) {
                                Logger.d(TAG, "startReport: " + "上报崩溃日志成功" + "  - " + file.getName());
                                uploadSuccessFiles.add(file);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // 删除日志文件
                    for (File file : uploadSuccessFiles) {
                        file.delete();
                    }
                }
            });
        }
    }

    /**
     * 判断是否上报成功
     * 1.请求必须成功
     * 2.服务器返回必须成功，也就是 {@link ApiResponse#getCode()} 必须为 0
     *
     * @param response {@link Response}
     * @return true - 请求成功
     */
    private boolean isSuccessful(Response<ApiResponse<Void>> response) {
        // An HTTP error, a missing body or any code other than 0 counts as failure.
        if (!response.isSuccessful()) return false;
        ApiResponse<Void> resp = response.body();
        return resp != null && resp.getCode() == 0;
    }

    public static void report(@NonNull Context context) {
        CrashReporter reporter = new CrashReporter(context);
        reporter.uploadCrashLogs();
    }
}
