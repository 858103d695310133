/*
 * Acts as the single SDK entry point for the game and as the host that plugins call back into. It
 * keeps the session state both sides share: the application context, user token, user-switch flag,
 * floater, a weak reference to the game activity and the logout listeners. Game calls that need
 * plugin screens are forwarded to a lazily created SdkApiImpl. Plugin callbacks such as
 * onLoginSucceed, onSwitchedUser and onExitGame update the state and report to the game through
 * EventDispatcher. initialize must run before anything that uses the context.
 */
package com.valmelor.globalsdk.proguard.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.didi.virtualapk.PluginManager;
import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.RoleInfo;
import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.internal.AppLifecycleObserver;
import com.valmelor.globalsdk.internal.OnLogoutListener;
import com.valmelor.globalsdk.internal.PluginHost;
import com.valmelor.globalsdk.internal.floater.Floater;
import com.valmelor.globalsdk.internal.share.ShareCallback;
import com.valmelor.globalsdk.proguard.crash.CrashHandler;
import com.valmelor.globalsdk.proguard.crash.CrashReporter;
import com.valmelor.globalsdk.proguard.util.DeviceIdProvider;
import com.valmelor.globalsdk.proguard.floater.FloaterProxy;
import com.valmelor.globalsdk.proguard.request.ParamsSigner;
import com.valmelor.globalsdk.proguard.stats.EventStatsManager;
import com.valmelor.globalsdk.util.DeviceUtils;
import com.valmelor.globalsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * sdk 管理器.
 */
@SuppressLint("StaticFieldLeak")
public final class SdkManager implements SdkApi, PluginHost {

    public static final String TAG = "XKGlobalSDK";
    /**
     * Created on the first getInstance call and never replaced by the shown code.
     */
    public static SdkManager instance;
    public Context appContext;
    /**
     * Set by logout and onSwitchedUser, cleared only by onLoginSucceed, and passed to the login
     * screen by SdkApiImpl.
     */
    public boolean isSwitchingUser;
    /**
     * Held weakly so the manager does not keep a finished activity alive; each use checks get()
     * for null.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Its presence alone defines the logged-in state seen by isLogged and by AbstractSdkApi.
     */
    public UserToken userToken;
    /**
     * Holds a FloaterProxy around the registered floater; null until registerFloater, and null
     * again after onExitGame.
     */
    public Floater floater;
    public SdkApi sdkApiImpl;
    public List<OnLogoutListener> logoutListeners;

    private void hideFloater() {
        if (floater != null) {
            floater.hide();
        }
    }

    private void showFloater() {
        if (floater != null) {
            floater.show();
        }
    }

    private void notifyLogoutListeners() {
        if (logoutListeners != null) {
            for (OnLogoutListener listener : logoutListeners) {
                if (listener != null) {
                    listener.onLogout();
                }
            }
        }
    }

    private SdkApi getApi() {
        if (sdkApiImpl == null) {
            // Created once with the context present at first use, so initialize should have stored
            // appContext before any delegated call.
            sdkApiImpl = new SdkApiImpl(appContext);
        }
        return sdkApiImpl;
    }

    public static SdkManager getInstance() {
        if (instance == null) {
            // Double-checked creation: the inner null test keeps two racing threads from each
            // building an instance.
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void addOnLogoutListener(@NonNull OnLogoutListener listener) {
        // Listeners are kept in the order added, and duplicates are not filtered, so a listener
        // registered twice is notified twice.
        if (logoutListeners == null) {
            logoutListeners = new ArrayList<>();
        }
        logoutListeners.add(listener);
    }

    @Override
    public int getAppId() {
        return AppConfig.getAppId();
    }

    @Override
    public String getAppKey() {
        return AppConfig.getAppKey();
    }

    @NonNull
    @Override
    public Context getContext() {
        return appContext;
    }

    @Nullable
    @Override
    public Activity getMainActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public void initialize(@NonNull Context appContext) {
        Logger.d(TAG, "initialize SDK");
        // Stored before anything else so that getContext and the lazily built SdkApiImpl receive
        // it.
        this.appContext = appContext;
        Logger.d(TAG, "initialize: ua = " + DeviceUtils.getUA(appContext));
        DeviceIdProvider.init(appContext);
        // Plugin loading runs on an IO thread, so plugins may still be missing when this method
        // returns; launchLogin and purchase check for this and report failure.
        PluginLoader.load(appContext);
        CrashHandler.install(appContext);
        CrashReporter.report(appContext);
        ActivationHelper.activate();
        EventStatsManager.getInstance().initialize(appContext);
        AppLifecycleObserver.getInstance().observe(appContext);
    }

    @Override
    public void initPlugins(@NonNull Context appContext) {
        Logger.d(TAG, "initialize plugin framework...");
        PluginManager.getInstance(appContext).init();
    }

    public boolean isSwitchingUser() {
        return isSwitchingUser;
    }

    @Override
    public void onExitGame() {
        // Tears down the session state in turn (floater, listeners, token, activity reference),
        // then stops the local service before telling the game.
        if (floater != null) {
            floater.onDestroy();
            floater = null;
        }
        if (logoutListeners != null) {
            logoutListeners.clear();
        }
        userToken = null;
        if (activityRef != null) {
            activityRef.clear();
        }
        ServiceStopper.stopLocalService(appContext);
        EventDispatcher.notifyExitGame();
    }

    @Override
    public void onLoginFailed() {
        EventDispatcher.notifyLoginFailed();
    }

    /**
     * Clears the switch flag and stores the token before notifying the game, so a game callback
     * already sees isLogged as true.
     */
    @Override
    public void onLoginSucceed(@NonNull UserToken ut) {
        // 标记未切换用户
        isSwitchingUser = false;

        // 用户TOKEN
        this.userToken = ut;

        // 展示用户中心
        showFloater();

        // 回调给外部
        EventDispatcher.notifyLoginSucceed(ut);

        // 统计
        EventStatsManager.getInstance().onLogged(ut);
    }

    @Override
    public void onNewRegister(@NonNull String userId) {
        EventStatsManager.getInstance().onRegister();
    }

    @Override
    public void onPurchaseFailed(String reason) {
        EventDispatcher.notifyPurchaseFailed(reason);
    }

    @Override
    public void onPurchaseSucceed(int amount, String currency) {
        EventDispatcher.notifyPurchaseSucceed();
        EventStatsManager.getInstance().onPurchased(amount, currency);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        getApi().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSwitchedUser() {
        // Same steps as logout, except that the heartbeat service is not stopped here.
        isSwitchingUser = true;
        userToken = null;
        hideFloater();
        notifyLogoutListeners();
        EventDispatcher.notifyLogout();
    }

    @Override
    public void registerFloater(@NonNull Floater floater) {
        // Only the first registration is kept; later floaters are ignored without notice.
        if (this.floater != null) {
            // 只允许注册一次
            return;
        }

        // 采用代理包装
        FloaterProxy proxy = new FloaterProxy();
        proxy.setDelegate(floater);
        this.floater = proxy;

        // 立即回调
        if (activityRef == null || activityRef.get() == null) {
            Logger.e(TAG, "activity is null.");
            return;
        }
        this.floater.onCreate(activityRef.get());
    }

    @Override
    public void requestPermissions(int requestCode, @NonNull String... permissions) {
        // Dropped silently when no activity is alive.
        if (activityRef != null && activityRef.get() != null) {
            ActivityCompat.requestPermissions(activityRef.get(), permissions, requestCode);
        }
    }

    /**
     * Sets the switch flag so the next login screen opens as after a logout, clears the token,
     * hides the floater and stops the heartbeat service; internal listeners hear of the logout
     * before the game does.
     */
    @Override
    public void logout() {
        // 标记切换用户
        isSwitchingUser = true;

        // 清空用户TOKEN
        userToken = null;

        // 隐藏用户中心
        hideFloater();

        // 停止心跳服务
        ServiceStopper.stopHeartbeatService(appContext);

        // SDK内部回调Logout监听器
        notifyLogoutListeners();

        // 回调给外部
        EventDispatcher.notifyLogout();
    }

    /**
     * ========================== Delegation ===============================
     */

    @Override
    public void purchase(@NonNull PurchaseParams pp) {
        getApi().purchase(pp);
    }

    @Override
    public void submitRoleInfo(@NonNull RoleInfo ri) {
        getApi().submitRoleInfo(ri);
        // Besides the delegated report, the role level is sent to event statistics.
        EventStatsManager.getInstance().onLevelAchieved(ri.getRoleLevel());
    }

    @Override
    public void share(@NonNull ShareCallback cb) {
        getApi().share(cb);
    }

    @Override
    public void onActivityCreated(@NonNull Activity a) {
        // The reference is replaced only for a different or already collected activity, so
        // repeated calls for the same activity keep it.
        if (activityRef == null || activityRef.get() != a) {
            activityRef = new WeakReference<>(a);
        }
        getApi().onActivityCreated(a);
    }

    /**
     * The floater is resumed before the delegated API, and in onPause it is paused before it as
     * well.
     */
    @Override
    public void onResume() {
        // 显示用户中心
        if (floater != null) {
            floater.onResume();
        }
        // 再执行代理的Api
        getApi().onResume();
    }

    @Override
    public void onPause() {
        // 先处理用户中心
        if (floater != null) {
            floater.onPause();
        }
        // 再执行代理的Api
        getApi().onPause();
    }

    @Override
    public UserToken getUserToken() {
        // 直接返回缓存的UserToken
        return userToken;
    }

    @Override
    public void exit() {
        getApi().exit();
    }

    @Override
    public String encryptParams(@NonNull Map<String, String> params) {
        return ParamsSigner.signAndEncrypt(params);
    }

    @Override
    public boolean isLogged() {
        return this.userToken != null;
    }

    @Override
    public void launchLogin() {
        getApi().launchLogin();
    }

    /**
     * ========== Deprecated ================
     */

    @Deprecated
    @Override
    public void bindActivity(@NonNull Activity a) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Forwarded as is; SdkApiImpl does not override it, so the empty default from
        // AbstractSdkApi runs.
        getApi().onActivityResult(requestCode, resultCode, data);
    }
}
