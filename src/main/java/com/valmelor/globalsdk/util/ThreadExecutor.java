package com.valmelor.globalsdk.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * The {@link Executor} which contains the {@link Executor} of ui thread and io thread
 */
@Keep
public final class ThreadExecutor {
    /**
     * Created eagerly at class load, so runOnIoThread and runOnUiThread never see a null instance.
     */
    public volatile static ThreadExecutor sInstance = new ThreadExecutor();

    public final Executor uiExecutor;
    public final Executor ioExecutor;

    public static class MainThreadExecutor implements Executor {

        public Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            // Always posts to the main looper queue, even when called from the main thread, so the
            // command runs later, never inline.
            handler.post(command);
        }
    }

    public ThreadExecutor() {
        // Shares the process-wide AsyncTask pool with any other AsyncTask users.
        ioExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
        uiExecutor = new MainThreadExecutor();
    }

    /**
     * Run Runnable on io thread
     *
     * @param runnable runnable
     */
    public static void runOnIoThread(@NonNull Runnable runnable) {
        sInstance.ioExecutor.execute(runnable);
    }

    /**
     * Run Runnable on Ui thread
     *
     * @param runnable runnable
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        sInstance.uiExecutor.execute(runnable);
    }

}
