/*
 * Reads the application context from the SdkManager singleton, which stores it during initialize.
 */
package com.valmelor.globalsdk.proguard.core;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 获取 SDK 持有的 application context.
 */
public final class AppContext {

    @NonNull
    public static Context getContext() {
        return SdkManager.getInstance().getContext();
    }
}
