/*
 * Stops two services by explicit class name inside the given context's package; stopping a service
 * that isn't running has no effect.
 */
package com.valmelor.globalsdk.proguard.core;

import android.content.Context;
import android.content.Intent;

public final class ServiceStopper {

    public static void stopHeartbeatService(Context context) {
        Intent i = new Intent();
        i.setClassName(context, "com.valmelor.globalsdk.plugin.base.HeartbeatService");
        context.stopService(i);
    }

    public static void stopLocalService(Context context) {
        Intent i = new Intent();
        i.setClassName(context, "com.didi.virtualapk.delegate.LocalService");
        context.stopService(i);
    }
}
