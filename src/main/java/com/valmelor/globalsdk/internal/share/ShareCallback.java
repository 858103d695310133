/*
 * Outcome listener for a share; cancellation also counts as failure.
 */
package com.valmelor.globalsdk.internal.share;

import androidx.annotation.Keep;

@Keep
public interface ShareCallback {
    void onShareSuccess();
    void onShareFailed();
}
