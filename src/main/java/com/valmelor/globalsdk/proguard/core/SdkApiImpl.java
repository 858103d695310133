/*
 * Carries out the calls that need a plugin screen. Each call checks its preconditions, reports
 * failures through EventDispatcher and otherwise starts a plugin activity by class name from the
 * stored context. FLAG_ACTIVITY_NEW_TASK is set because that context is not an activity. An
 * exception while starting leads to the same failure event, so a launch error reaches the game as
 * an event rather than an exception.
 */
package com.valmelor.globalsdk.proguard.core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.RoleInfo;
import com.valmelor.globalsdk.internal.AgentActivity;
import com.valmelor.globalsdk.internal.PurchaseParamsSerializer;
import com.valmelor.globalsdk.internal.share.ShareCallback;
import com.valmelor.globalsdk.proguard.share.ShareDelegateFactory;
import com.valmelor.globalsdk.util.Logger;

/**
 * sdk api 实现.
 */
public class SdkApiImpl extends AbstractSdkApi {

    public static final String TAG = "GameSdkApiImpl";
    public static final String LOGIN_ACTIVITY = "com.valmelor.globalsdk.plugin.login.LoginActivity";
    public static final String PAYMENT_ACTIVITY = "com.valmelor.globalsdk.plugin.pay.PaymentActivity";
    public static final String EXIT_ACTIVITY = "com.valmelor.globalsdk.plugin.base.ExitGameHandleActivity";
    public final Context context;

    public SdkApiImpl(Context context) {
        this.context = context;
    }


    @Override
    public void exit() {
        // Without the base plugin, or if its exit screen cannot be started, the exit is reported
        // at once through notifyExitGame.
        if (PluginChecker.isBaseLoaded(context)) {
            try {
                Intent intent = new Intent();
                intent.setClassName(context, EXIT_ACTIVITY);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                EventDispatcher.notifyExitGame();
            }
        } else {
            EventDispatcher.notifyExitGame();
        }
    }

    /**
     * isLogged reads the token held by SdkManager, so a login while a token is held is rejected
     * and reported as a login failure.
     */
    @Override
    public void launchLogin() {
        // 已登录
        if (isLogged()) {
            Logger.e(TAG, "launchLogin: logged.");
            EventDispatcher.notifyLoginFailed();
            return;
        }

        // 插件未加载
        if (!PluginChecker.isLoginLoaded(context)) {
            Logger.e(TAG, "plugin-login not load.");
            EventDispatcher.notifyLoginFailed();
            return;
        }

        // 启动登录界面
        try {
            Intent intent = new Intent();
            intent.setClassName(context, LOGIN_ACTIVITY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // True after a logout or user switch until the next successful login, so the login
            // screen can tell it was opened after a logout.
            intent.putExtra("EXECUTED_LOGOUT", SdkManager.getInstance().isSwitchingUser());
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            EventDispatcher.notifyLoginFailed();
        }
    }

    /**
     * A purchase needs a logged-in user and the pay plugin; each missing one yields a failure
     * event with its own reason.
     */
    @Override
    public void purchase(@NonNull PurchaseParams pp) {
        // 未登录
        if (!isLogged()) {
            EventDispatcher.notifyPurchaseFailed("not logged.");
            return;
        }

        // 插件未加载
        if (!PluginChecker.isPayLoaded(context)) {
            EventDispatcher.notifyPurchaseFailed("plugin-pay not load.");
            return;
        }

        // 启动支付界面
        try {
            Intent intent = new Intent();
            intent.setClassName(context, PAYMENT_ACTIVITY);
            intent.putExtra("PURCHASE_PARAMS_JSON", PurchaseParamsSerializer.toJson(pp));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            EventDispatcher.notifyPurchaseFailed("launch payment error.");
        }
    }

    @Override
    public void submitRoleInfo(@NonNull RoleInfo ri) {
        RoleReporter.reportRole(ri);
    }

    @Override
    public void share(@NonNull ShareCallback cb) {
        // Sharing needs no plugin check; the callback is wrapped in a factory that AgentActivity
        // is started with.
        ShareDelegateFactory factory = new ShareDelegateFactory(cb);
        AgentActivity.start(context, factory);
    }
}
