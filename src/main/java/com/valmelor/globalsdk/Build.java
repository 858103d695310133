/*
 * Holds the SDK's fixed version as an integer code and a dotted name, and the two static getters
 * return them unchanged.
 */
package com.valmelor.globalsdk;

import androidx.annotation.Keep;

/**
 * The SDK's own version.
 */
@Keep
public final class Build {
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }
}
