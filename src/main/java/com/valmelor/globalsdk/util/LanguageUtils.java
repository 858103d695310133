package com.valmelor.globalsdk.util;

import android.content.Context;

import androidx.annotation.Keep;

@Keep
public final class LanguageUtils {

    /**
     * The language of the configuration's locale, for example "en" or "ko".
     */
    public static String getSystemLanguage(Context context) {
        // Only the language code, with no region: "zh" for both zh-CN and zh-TW.
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
