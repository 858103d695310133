/*
 * Both methods open the same private share_data file on every call; getParam reads from it, and
 * setParam writes to it synchronously through commit.
 */
package com.valmelor.globalsdk.mxsj.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the client's preferences file. The type of each value follows the class of the
 * default (getParam) or of the value (setParam): String, Integer, Boolean, Float or Long.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_data";

    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The default's class must match the stored value's: reading a key saved as a Long with an
        // Integer default throws ClassCastException.
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // Any other default falls through to this String cast. A null default reads with no
        // fallback, and a Double default throws ClassCastException.
        return sp.getString(key, (String) defaultObject);
    }

    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null value is stored as a null string, which removes the key.
            editor.putString(key, (String) value);
        }
        // commit blocks until the write reaches disk and returns whether it succeeded; the result
        // is ignored here.
        editor.commit();
    }
}
