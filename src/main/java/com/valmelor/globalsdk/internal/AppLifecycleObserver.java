/*
 * Counts the activities that are started but not yet stopped across the whole app, and logs when
 * that count rises from zero (foreground) or falls back to zero (background). getInstance lazily
 * makes one shared observer, and observe registers it on the Application through the context
 * given. Only the start and stop callbacks do work; the rest are empty.
 */
package com.valmelor.globalsdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.util.Logger;

/**
 * Logs when the app goes to the foreground or the background.
 */
public final class AppLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "AppLifecycle";

    public static AppLifecycleObserver instance;

    /**
     * The number of activities started and not yet stopped. When A opens B, B's start raises the
     * count to 2 before A's stop brings it back to 1, so switching screens logs nothing.
     */
    public int startedCount;

    public static AppLifecycleObserver getInstance() {
        // Takes the lock only while no instance exists; later calls return the stored one without
        // locking.
        if (instance == null) {
            synchronized (AppLifecycleObserver.class) {
                if (instance == null) {
                    instance = new AppLifecycleObserver();
                }
            }
        }
        return instance;
    }

    public void observe(@NonNull Context context) {
        // Casts the application context, so any Context from this app will do.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            Logger.d(TAG, "app enters foreground");
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            Logger.d(TAG, "app enters background");
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
