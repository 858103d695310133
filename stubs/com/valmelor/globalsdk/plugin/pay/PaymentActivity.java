// Stand-in for the SDK's pay plugin activity (its maker's billing UI, not rebuilt). Nothing is paid:
// every purchase is answered as failed.
package com.valmelor.globalsdk.plugin.pay;

import android.app.Activity;
import android.os.Bundle;

import com.valmelor.globalsdk.internal.PluginHost;
import com.valmelor.globalsdk.proguard.core.SdkManager;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginHost host = SdkManager.getInstance();
        String json = getIntent().getStringExtra("PURCHASE_PARAMS_JSON");
        host.onPurchaseFailed("unpaid: " + json);
        finish();
    }
}
