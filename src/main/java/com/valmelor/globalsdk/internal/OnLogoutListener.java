/*
 * Registered through PluginHost.addOnLogoutListener to be told of a logout.
 */
package com.valmelor.globalsdk.internal;

import androidx.annotation.Keep;

@PluginApi
@Keep
public interface OnLogoutListener {
    void onLogout();
}
