/*
 * Closes any number of Closeables in one call. Nulls are skipped and IOExceptions swallowed, so a
 * failing close neither stops the rest nor reaches the caller.
 */
package com.valmelor.globalsdk.util;

import androidx.annotation.Keep;

import java.io.Closeable;
import java.io.IOException;

@Keep
public final class CloseUtils {

    /**
     * Closes each non-null stream, ignoring errors.
     */
    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
