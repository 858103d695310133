package com.valmelor.globalsdk.internal;

import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * The work an {@link AgentActivity} hosts; it receives the activity's lifecycle.
 */
@Keep
public abstract class ActivityDelegate {

    /**
     * AgentActivity calls this after super.onCreate, and calls onDestroy after super.onDestroy.
     */
    public abstract void onCreate();

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
}
