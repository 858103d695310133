// Stand-in for the SDK's base plugin exit activity (its maker's exit UI, not rebuilt). It confirms
// the exit at once.
package com.valmelor.globalsdk.plugin.base;

import android.app.Activity;
import android.os.Bundle;

import com.valmelor.globalsdk.internal.PluginHost;
import com.valmelor.globalsdk.proguard.core.SdkManager;

public class ExitGameHandleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginHost host = SdkManager.getInstance();
        host.onExitGame();
        finish();
    }
}
