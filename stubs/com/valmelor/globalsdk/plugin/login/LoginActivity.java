// Stand-in for the SDK's login plugin activity (its maker's sign-in UI, not rebuilt). It signs in a
// guest: a guest id made once and kept in this activity's preferences, and a fresh token.
package com.valmelor.globalsdk.plugin.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.internal.PluginHost;
import com.valmelor.globalsdk.proguard.core.SdkManager;

import java.security.SecureRandom;
import java.util.UUID;

public class LoginActivity extends Activity {

    private static final String KEY_GUEST_ID = "guest_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginHost host = SdkManager.getInstance();
        String uid = guestId();
        String token = UUID.randomUUID().toString();
        host.onLoginSucceed(new UserToken(uid, token));
        finish();
    }

    private String guestId() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        String uid = sp.getString(KEY_GUEST_ID, null);
        if (uid == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder("guest_");
            for (int i = 0; i < 10; i++) {
                sb.append(random.nextInt(10));
            }
            uid = sb.toString();
            sp.edit().putString(KEY_GUEST_ID, uid).apply();
        }
        return uid;
    }
}
