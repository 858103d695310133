/*
 * Tests that a character sequence is neither null nor empty.
 */
package com.valmelor.globalsdk.util;

import androidx.annotation.Keep;

@Keep
public final class StringUtils {

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }
}
