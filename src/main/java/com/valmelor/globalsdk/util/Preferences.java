/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, behind static getters and
 * setters. Every static call goes through getPrefs, which creates the shared instance on first
 * use. AppContext must therefore already hold a context before any read or write.
 */
package com.valmelor.globalsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmelor.globalsdk.proguard.core.AppContext;

/**
 * Application preferences
 */
@Keep
public final class Preferences {
    public static final String PREFS_NAME = "xk_preferences";

    public volatile static Preferences sInstance;

    @NonNull
    public final SharedPreferences prefs;

    public Preferences() {
        // MODE_PRIVATE limits the file to this app.
        prefs = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Preferences getInstance() {
        // The first call builds the instance; later calls reuse it.
        if (sInstance == null) {
            sInstance = new Preferences();
        }
        return sInstance;
    }

    public static void putString(String key, @NonNull String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following get already sees the new value.
        getPrefs().edit().putString(key, value).apply();
    }

    @Nullable
    public static String getString(String key) {
        return getPrefs().getString(key, null);
    }

    @Nullable
    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static long getLong(String key) {
        // An absent key returns 0, the same as a stored 0.
        return getPrefs().getLong(key, 0);
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static SharedPreferences getPrefs() {
        return getInstance().prefs;
    }

}
