/*
 * Sends the player's game role to the server, tagged with the logged-in user's id and session
 * token, as an asynchronous fire-and-forget request.
 */
package com.valmelor.globalsdk.proguard.core;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.RoleInfo;
import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.XKGlobalSDK;
import com.valmelor.globalsdk.internal.api.RequestCallback;
import com.valmelor.globalsdk.internal.api.RetrofitX;

import java.util.Map;

public class RoleReporter {

    public static void reportRole(@NonNull RoleInfo roleInfo) {
        // Without a logged-in user there is no id or token to attach, so nothing is sent.
        if (!XKGlobalSDK.isLogged() || XKGlobalSDK.getLoggedUser() == null) return;

        UserToken userToken = XKGlobalSDK.getLoggedUser();

        Map<String, Object> params = roleInfo.toMap();
        params.put("userid", userToken.getUid());
        params.put("sessionid", userToken.getToken());

        // Both callbacks are empty, so the outcome is never reported back to the caller.
        RetrofitX.service().updateGameRole(params).enqueue(new RequestCallback<Void>() {
            @Override
            public void onSucceed(Void data) {

            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }
}
