/*
 * Sends SDK events to AppsFlyer. initialize reads the developer key from manifest meta-data,
 * starts the AppsFlyer SDK with a conversion listener and turns on debug logging when
 * AppConfig.enabled is set. The event methods map level, login, purchase and registration onto
 * AppsFlyer's standard event names and values. All of them use the context saved by initialize, so
 * initialize must run first.
 */
package com.valmelor.globalsdk.proguard.stats;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.internal.stats.EventStats;
import com.valmelor.globalsdk.proguard.core.AppConfig;
import com.valmelor.globalsdk.util.Logger;
import com.valmelor.globalsdk.util.MetaUtils;
import com.valmelor.globalsdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件上报到 appsflyer
 */
public class AppsFlyerEventStats implements EventStats {

    public static final String TAG = "AppsFlyerEventStatsImpl";
    /**
     * 从 AndroidManifest.xml 读取 AppsFlyer Developer Key
     */
    public static final String DEV_KEY_META_NAME = "AF_DEV_KEY";

    public Context context;

    @Override
    public void initialize(@NonNull Context context) {
        // Stored before the key check, so the event methods have a context even when no key is
        // configured.
        this.context = context;
        String devKey = MetaUtils.getString(context, DEV_KEY_META_NAME);
        // With an empty or absent key, the AppsFlyer SDK is not initialized or started here.
        if (StringUtils.isNotEmpty(devKey)) {
            AppsFlyerLib.getInstance().init(devKey, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                }

                @Override
                public void onConversionDataFail(String s) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    Logger.d(TAG, "onAppOpenAttribution: " + formatParams(map));
                }

                @Override
                public void onAttributionFailure(String s) {
                    Logger.d(TAG, "onAttributionFailure: " + s);
                }
            }, context);
            // The cast requires the context passed in to be the Application itself; an Activity
            // context throws ClassCastException.
            AppsFlyerLib.getInstance().startTracking((Application) context);
            AppsFlyerLib.getInstance().setDebugLog(AppConfig.enabled);
        }
    }

    @Override
    public void onLevelAchieved(int level) {
        /*
         * af_level 等级
         */
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_level", level);
        AppsFlyerLib.getInstance().trackEvent(context, "af_level_achieved", eventValues);
    }

    @Override
    public void onLogged(@NonNull UserToken userToken) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_login", null);
    }

    @Override
    public void onPurchased(int amount, String extra) {
        // A purchase with zero or negative amount, or with no currency in extra, is not reported.
        if (amount > 0 && StringUtils.isNotEmpty(extra)) {
            /*
             * af_revenue 收益
             * af_currency 产品的货币类型
             */
            Map<String, Object> eventValues = new HashMap<>();
            // For example amount 499 and extra "USD" send af_revenue=499 and af_currency=USD.
            eventValues.put("af_revenue", amount);
            eventValues.put("af_currency", extra);
            AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValues);
        }
    }

    @Override
    public void onRegister() {
        Map<String, Object> eventValues = new HashMap<>();
        // Registration method is always reported as "Default".
        eventValues.put("af_registration_method", "Default");
        AppsFlyerLib.getInstance().trackEvent(context, "af_complete_registration", eventValues);
    }

    // 格式化输出
    private String formatParams(Map<String, String> params) {
        // Each entry becomes "key = value , ", so {a=1} yields "a = 1 , " with a trailing
        // separator.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey())
                    .append(" = ")
                    .append(entry.getValue())
                    .append(" , ");
        }
        return sb.toString();
    }
}
