/*
 * Hooks the SDK into process start-up: attachBaseContext passes on the base context, and onCreate
 * then enables SDK logging before it initializes the SDK.
 */
package com.valmelor.globalsdk.mxsj;

import android.app.Application;
import android.content.Context;

import com.valmelor.globalsdk.XKGlobalSDK;

public class App extends Application {

    private static App instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        XKGlobalSDK.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        XKGlobalSDK.setLoggerEnable(true);

        XKGlobalSDK.initialize(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getMyApplication() {
        return instance;
    }
}
