/*
 * Declares the lifecycle hooks of a floating component, with the host Activity given in onCreate,
 * plus show and hide.
 */
package com.valmelor.globalsdk.internal.floater;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.valmelor.globalsdk.internal.PluginApi;

@PluginApi
@Keep
public interface Floater {
    void onCreate(@NonNull Activity activity);

    void onResume();

    void onPause();

    void onDestroy();

    void show();

    void hide();
}
