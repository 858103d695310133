/*
 * Builds the delegate for a starting AgentActivity; a null result makes that activity finish.
 */
package com.valmelor.globalsdk.internal;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface ActivityDelegateFactory {
    ActivityDelegate create(@NonNull Activity activity);
}
