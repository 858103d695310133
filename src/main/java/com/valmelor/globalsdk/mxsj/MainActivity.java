/*
 * Hosts the Egret native game view and connects it to the global SDK, analytics and silent
 * hot-update helpers. onCreate builds the engine and then installs static handlers.
 * CommonUtil.handler turns command strings from the game into SDK login, purchase, logout, role
 * reporting and settings actions, and BackgroundUpdateUtil.LaunchHandler chains the silent
 * updates. Results go back to the game as JSON strings through the "sendToJS" external interface,
 * and game messages arrive through "sendToNative". A static reference to the live instance lets
 * the SDK receiver, registered once per process, and outside helpers reach whichever activity
 * currently exists.
 */
package com.valmelor.globalsdk.mxsj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.proguard.crash.CrashHandler;
import com.xindong.tyrantdb.TyrantdbGameTracker;
import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.RoleInfo;
import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.XKGlobalSDK;
import com.valmelor.globalsdk.XKSDKEventReceiver;
import com.valmelor.globalsdk.internal.share.ShareCallback;
import com.valmelor.globalsdk.mxsj.cons.GameCons;
import com.valmelor.globalsdk.mxsj.util.AnimFadeUtil;
import com.valmelor.globalsdk.mxsj.util.BackgroundUpdateUtil;
import com.valmelor.globalsdk.mxsj.util.CommonUtil;
import com.valmelor.globalsdk.mxsj.util.DeviceUtil;
import com.valmelor.globalsdk.mxsj.util.ExternalInterfaceUtil;
import com.valmelor.globalsdk.mxsj.util.HttpRequestUtil;
import com.valmelor.globalsdk.mxsj.util.QudaoUtil;
import com.valmelor.globalsdk.mxsj.util.SharedPreferencesUtils;
import com.valmelor.globalsdk.mxsj.util.TabDBUtil;
import com.valmelor.globalsdk.mxsj.util.ThinkingAnalyticsMgr;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Log tag shared by the lifecycle code and by the anonymous callbacks, which read it from the
     * instance that created them.
     */
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Message code that the back-key handler posts to itself to clear isBack.
     */
    private static final int WHAT_BACK = 1;
    private EgretNativeAndroid nativeAndroid;
    private ActionBar.LayoutParams params;
    private ImageView image;
    private boolean isGameExit;
    private String lang;
    private int resumeTime = 0;
    /**
     * Static pointer to the most recently created instance; the SDK receiver and
     * ExternalInterfaceUtil use it to reach the current activity's engine and fields.
     */
    private static MainActivity context;
    /**
     * True by default so an SDK logout also tells the game to change user; the "sdklogout" command
     * clears it for a single logout, and onLogout sets it back to true.
     */
    private boolean needChangeUser = true;
    // 两秒后重置返回键状态
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_BACK) {
                isBack = false;
            }
        }
    };
    /**
     * Set by the first back press and cleared two seconds later; a second press while it is still
     * true goes on to the default back handling.
     */
    private boolean isBack;
    /**
     * Uid from the last successful SDK login; it stays empty until onLoginSucceed runs.
     */
    public static String loginAccount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // GATE_WAY is filled by reqVersionTask from the version response. When it is empty, none
        // of the engine, handler or SDK setup below runs. A non-null saved state means the process
        // was rebuilt by the system, so the launch screen is started again and this instance
        // closes.
        if(CommonUtil.isEmpty(GameCons.GATE_WAY)){
            if (savedInstanceState != null) {
                // 从保存的状态中恢复你的Activity，具体取决于你的应用程序
                // 保存的状态不为空，它可能已经被系统杀死了，以尝试回收内存
                Intent intent = new Intent(this, LaunchActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing LaunchActivity if one is in the
                // task instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                System.out.println("MainActivity:程序被系统回收,需要重新启动!");
                finish();
            }
            return;
        }

        // Assigned before anything that reads the static context is registered, so the callbacks
        // set up below never see the previous instance.
        context = this;

        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Egret 初始化
        nativeAndroid = new EgretNativeAndroid(this);

        // On failure the method returns before any handler, interface or content view is set, so
        // the activity stays blank apart from the toast.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * 设置配置项。
         **/
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.preloadPath = GameCons.PRELOAD_PATH;

        /**
         * 去除底部虚拟按键
         */
        hideBottomUIMenu();

        // Created on the main thread, so every command posted from game or helper code runs here
        // on the UI thread. The command name comes from the "msg" key; a Bundle without it yields
        // null, and switching on a null String throws NullPointerException.
        CommonUtil.handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String data = msg.getData().getString("msg");
                switch (data){
                    case "login":
                        ThinkingAnalyticsMgr.appTrack("click_login","",GameCons.getServerTime());

                        // Tracked before the login attempt, so the click is recorded even when the
                        // user is already logged in.
                        doLoginUnView();
                        break;
                    case "enterGame":
                        gameStartEnd();
                        break;
                    case "sdklogout":
                        // Clearing the flag first makes the onLogout callback skip sending
                        // changeUser for this logout.
                        needChangeUser = false;
                        XKGlobalSDK.logout();
                        break;
                    case "onPay":
                        String pid = msg.getData().getString("pid");
                        String orderId = msg.getData().getString("roleId");
                        int serverId = msg.getData().getInt("areaId");
                        float tmoney = msg.getData().getFloat("tmoney");//金额
                        String roleName = msg.getData().getString("roleName");//角色名字
                        String gameorder = msg.getData().getString("gameorder");//游戏订单号
                        String isChange = msg.getData().getString("isChange");
                        int level = msg.getData().getInt("level");//角色等级
                        // Only pid and gameorder reach the purchase parameters; onPay fills the
                        // remaining fields with fixed values.
                        onPay(pid, orderId, serverId, tmoney, roleName, gameorder, level, isChange);
                        break;
                    case "finish":
                        // Setting isGameExit before finish() makes onDestroy schedule the process
                        // kill.
                        isGameExit = true;
                        finish();
                        break;
                    case "hideBottomUIMenu":
                        hideBottomUIMenu();
                        break;
                    case "restart":// 重启app
                        // needChangeUser is left true here, so the resulting onLogout sends
                        // "changeUser" to the game.
                        XKGlobalSDK.logout();
                        break;
                    case "submitUserData":// 角色数据上报
                        String areaidSubmit = msg.getData().getString("areaid");
                        String roleId = msg.getData().getString("roleid");
                        String ucid = msg.getData().getString("ucid");
                        int levelSubmit = msg.getData().getInt("level");//角色等级
                        String rolenameSubmit = msg.getData().getString("rolename");//角色名
                        int isFirstLogin = msg.getData().getInt("isFirstLogin");//是否首次登录 1是0否
                        String servernameSubmit = msg.getData().getString("servername");//服务器名
                        long created_time = msg.getData().getLong("created_time");//角色创建时间(秒)
                        int vipSubmit = msg.getData().getInt("vip");//vip等级

                        // The logout timer started here is closed by the "logout" event tracked in
                        // onDestroy.
                        ThinkingAnalyticsMgr.login(roleId);// 常规登录
                        ThinkingAnalyticsMgr.timeEvent("logout");

                        //设置动态公共属性
                        try {
                            JSONObject json = new JSONObject();
                            json.put("ty", QudaoUtil.qudao);
                            json.put("sid", areaidSubmit);
                            json.put("ucid", ucid);
                            json.put("vip", vipSubmit);
                            json.put("level", levelSubmit);

                            ThinkingAnalyticsMgr.setSuperProperties(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A value of 1 reports the role with behavior 4 and tracks creation at
                        // created_time converted from seconds to milliseconds, for example 1,000 s
                        // becomes 1,000,000 ms. Any other value reports with behavior 1.
                        if (isFirstLogin == 1){
                            saveRoleInfo(levelSubmit,servernameSubmit,areaidSubmit,roleId, rolenameSubmit, ucid, 4); // 创角
                            ThinkingAnalyticsMgr.track("create_user","",created_time*1000); // 创建用户
                        } else {
                            saveRoleInfo(levelSubmit,servernameSubmit,areaidSubmit,roleId, rolenameSubmit, ucid, 1); // 角色数据上报
                        }

                        // 设置当前等级和区
                        TabDBUtil.setLevel(levelSubmit);
                        TabDBUtil.setServer(areaidSubmit);
                        break;
                    case "submitLevelUp":
                        String areaidLevelUp = msg.getData().getString("areaid");
                        String roleidLevelUp = msg.getData().getString("roleid");
                        int levelLevelUp = msg.getData().getInt("level");
                        String rolenameLevel = msg.getData().getString("rolename");
                        String servernameLevel = msg.getData().getString("servername");
                        int vipLevelUp = msg.getData().getInt("vip");
                        long server_time = msg.getData().getLong("server_time");

                        final String ucidLevelUp = msg.getData().getString("ucid");

                        // Behavior 2 marks a level-up report; saveRoleInfo takes the ucid as its
                        // last string argument.
                        saveRoleInfo(levelLevelUp,servernameLevel,areaidLevelUp,roleidLevelUp, rolenameLevel, ucidLevelUp, 2); // 角色升级

                        // 设置当前等级
                        TabDBUtil.setLevel(levelLevelUp);

                        try {
                            JSONObject json = new JSONObject();
                            json.put("vip", vipLevelUp);
                            json.put("level", levelLevelUp);

                            ThinkingAnalyticsMgr.setDynamicSuperPropertiesTracker(json.toString());

                            JSONObject p = new JSONObject();
                            // The previous level is inferred as one below the new one: a level-up
                            // to 10 records old_level 9, which assumes single-level steps.
                            p.put("old_level", levelLevelUp-1);

                            // server_time arrives in seconds and is multiplied by 1000 to give the
                            // millisecond timestamp the tracker receives.
                            ThinkingAnalyticsMgr.track("levelup",p.toString(),server_time*1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "setLang":
                        lang = msg.getData().getString("lang");
                        // An empty or null language is ignored, so neither the stored preference
                        // nor the version request changes.
                        if (!TextUtils.isEmpty(lang)) {
                            SharedPreferencesUtils.setParam(getApplication(), "lang", lang);
                            // The HTTP request runs on its own thread because Android forbids
                            // network calls on the main thread; reqVersionTask reads the lang
                            // field set just above.
                            new Thread(reqVersionTask).start();
                        }
                        break;
                    case "fbShare":
                        XKGlobalSDK.shareToFacebook(new ShareCallback() {
                            @Override
                            public void onShareSuccess() {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("cmd", "FBShareSuccess");
                                    // The share callback may fire after the engine field is
                                    // cleared, so the null check keeps the success message from
                                    // throwing.
                                    if (nativeAndroid != null) {
                                        nativeAndroid.callExternalInterface("sendToJS", json.toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG, "onShareSuccess: 分享成功");
                            }

                            @Override
                            public void onShareFailed() {
                                Log.d(TAG, "onShareFailed: 分享失败");
                            }
                        });
                        break;
                    case "fbLike":
                        break;
                    case "fbInvite":
                        break;
                    case "showMarket":
                        CommonUtil.showMarket(MainActivity.this);
                        break;
                    case "deletePreloadDir":
                        // Clearing the stored updateTime along with the preload directory resets
                        // the saved update progress.
                        CommonUtil.deletePreloadDir();
                        SharedPreferencesUtils.setParam(getApplication(), "updateTime", "");
                        break;
                }
            }
        };

        // Installed after the command handler and before the engine starts, so crashes during
        // initialization are caught.
        CrashHandler.install(this);

        //配置外部接口
        setExternalInterfaces();

        /**
         * 启动Egret
         **/
        if (!nativeAndroid.initialize(GameCons.CDN + "index.html?isios=false&isChangeLogin=true&qudao=" + QudaoUtil.qudao)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // The engine root becomes the content view first; startGame then adds the cover image on
        // top of it with addContentView.
        setContentView(nativeAndroid.getRootFrameLayout());

        //初始化背景
        startGame();

        // CommonUtil.isInit is static, so the SDK receiver is registered only once per process. A
        // recreated activity reuses that receiver, which reaches the newest instance through the
        // static context.
        if(!CommonUtil.isInit) {
            System.out.println("初始化sdk");
            CommonUtil.isInit = true;
            // Every callback goes through the static context instead of the enclosing instance,
            // because this receiver outlives the activity that created it.
            XKSDKEventReceiver eventReceiver = new XKSDKEventReceiver() {
                /**
                 * 登陆成功回调
                 * @param token 服务器返回的登陆凭据
                 */
                @Override
                public void onLoginSucceed(@NonNull UserToken token) {
                    Log.d(TAG, "onLoginSucceed: " + token.getUid());
                    JSONObject json;
                    loginAccount = token.getUid();
                    final String session_id = token.getToken();

                    json = new JSONObject();
                    try {
                        // The device id is cached in preferences: it is computed with DeviceUtil
                        // only when the stored value is empty, and later logins reuse it.
                        String device_id = String.valueOf(SharedPreferencesUtils.getParam(context, "device_id", ""));
                        if (CommonUtil.isEmpty(device_id)) {
                            device_id = DeviceUtil.getDeviceId(getApplication());
                            SharedPreferencesUtils.setParam(getApplication(), "device_id", device_id);
                        }
                        json.put("cmd", "loginComplete");
                        json.put("device_id", device_id);
                        json.put("login_account", loginAccount);
                        json.put("session_id", session_id);
                        // The login result goes to the current instance's engine, which may differ
                        // from the one that registered this receiver.
                        if (context.nativeAndroid != null) {
                            context.nativeAndroid.callExternalInterface("sendToJS", json.toString());
                        }

                        //投放分析 登陆返回事件
                        ThinkingAnalyticsMgr.appTrack("SDK_login_return","",GameCons.getServerTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * 登陆失败回调
                 */
                @Override
                public void onLoginFailed() {
                    Log.d(TAG, "onLoginFailed: 登录失败");
                }

                /**
                 * 退出登陆回调
                 */
                @Override
                public void onLogout() {
                    Log.d(TAG, "onLogout: 退出登录");
                    context.showToast("登出成功");
                    // Sends "changeUser" unless the logout came from the game's own "sdklogout"
                    // command; the flag is then reset so the next logout behaves normally.
                    if (context.needChangeUser) {
                        context.changeUser();
                    }
                    context.needChangeUser = true;

                }

                /**
                 * 充值失败回调
                 */
                @Override
                public void onPurchaseFailed(String purchaseParams) {
                    Log.d(TAG, "onPurchaseFailed: " + purchaseParams);
                }

                /**
                 * 充值成功回调
                 */
                @Override
                public void onPurchaseSucceed() {
                    Log.d(TAG, "onPurchaseSucceed: 购买成功");
                }

                /**
                 * 可以在此方法中处理游戏退出
                 */
                @Override
                public void onExitGame() {

                    Log.d(TAG, "onExitGame: 退出游戏");
                    // The flag is set before finish() so onDestroy also schedules the kill,
                    // although System.exit follows at once here.
                    context.isGameExit = true;
                    context.finish();
                    System.exit(0);
                }
            };
            // Permissions and the created-activity notice are sent only on the first creation in a
            // process, together with the receiver registration.
            XKGlobalSDK.registerSDKEventReceiver(eventReceiver);
            XKGlobalSDK.requestSDKPermissions(this);
            XKGlobalSDK.onMainActivityCreated(this);
        }

        // Replaced on every creation so update results reach this instance. Stored step "1" means
        // the second update has finished: it becomes "2" and the third update starts. Step "2"
        // means the third has finished and becomes "3", after which nothing more is chained.
        BackgroundUpdateUtil.LaunchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String cmd = msg.getData().getString("cmd");
                System.out.println("BackgroundUpdateUtil.LaunchHandler cmd: " + cmd);

                if ("backgroundUpdateOver".equals(cmd)) {
                    // GameCons.updateTime is compared as a string, so it must not be null when
                    // this message arrives.
                    if (GameCons.updateTime.equals("1")) {
                        ThinkingAnalyticsMgr.appTrack("background_second_update_over", "", GameCons.getServerTime());
                        SharedPreferencesUtils.setParam(getApplication(), "updateTime", "2");
                        GameCons.updateTime = "2";
                        System.out.println("静默第二次热更结束");

                        // 开启第3次静默热更
                        new Thread(backgroundUpdateTask).start();
                    } else if (GameCons.updateTime.equals("2")) {
                        ThinkingAnalyticsMgr.appTrack("background_third_update_over", "", GameCons.getServerTime());
                        SharedPreferencesUtils.setParam(getApplication(), "updateTime", "3");
                        GameCons.updateTime = "3";
                        System.out.println("静默第三次热更结束");
                    }
                }
            }
        };

        // The first silent update starts three seconds after creation on a worker thread;
        // backgroundUpdateTask does nothing unless the step is "1" or "2".
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(backgroundUpdateTask).start();
            }
        }, 3000);
    }

    /**
     * Covers the engine view with a cropped full-screen background until gameStartEnd fades it
     * out.
     */
    public void startGame() {
        //游戏背景封面
        params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.FILL;

        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.bg);
        addContentView(image, params);
    }

    /**
     * Triggered by the game's "enterGame" command: it hides the cover over 500 ms and then sends
     * the startup configuration to the game.
     */
    public void gameStartEnd() {
        if (image != null) {
            AnimFadeUtil.fadeOut(image, 500);
        }
        sendGameInitData();
    }

    /**
     * 静默热更 任务
     */
    Runnable backgroundUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Only steps "1" and "2" start an update, so step "3" or any other value ends the
            // chain.
            if (GameCons.updateTime.equals("1") || GameCons.updateTime.equals("2")) {
                BackgroundUpdateUtil.updateStart(MainActivity.this);
            }
        }
    };

    /**
     * 获取版本号 任务
     */
    Runnable reqVersionTask = new Runnable() {
        @Override
        public void run() {
            System.out.println("获取版本号!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // The response is expected to hold a JSON string under "d" that is itself JSON, so it
            // is parsed twice. A missing key throws JSONException, which is logged, and the
            // remaining GameCons fields keep their old values.
            String data = HttpRequestUtil.httpRequest(GameCons.VERSION_URL + "&lang=" + lang);
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    data = json.getString("d");
                    json = new JSONObject(data);
                    GameCons.GATE_WAY = json.getString("gate_way");
                    GameCons.LANGUAGE = json.getString("language");
                    GameCons.VERSION = json.getString("version");
                    GameCons.isDebug = json.getInt("isDebug");
                    GameCons.loadingLang = json.getString("loading");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 把GATE_WAY 传入egret js 游戏
     */
    private void sendGameInitData() {
        // Values come from the GameCons fields that reqVersionTask fills, so this message carries
        // whatever that request last stored.
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "gameInitData");
            json.put("gateWay", GameCons.GATE_WAY);
            json.put("version", GameCons.VERSION);
            json.put("language", GameCons.LANGUAGE);
            json.put("qudao", QudaoUtil.qudao);
            json.put("isIos", false);
            json.put("isDebug", GameCons.isDebug);
            json.put("loadingLang", GameCons.loadingLang);
            json.put("appVer", 6);
            if (nativeAndroid != null) {
                nativeAndroid.callExternalInterface("sendToJS", json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 角色信息上报
     * @param level
     * @param serverName
     * @param serverId
     * @param cpUid
     * @param roleName
     * @param roleId
     * @param submitType
     */
    private void saveRoleInfo(int level, String serverName, String serverId, String cpUid, String roleName, String roleId, int submitType) {
        // submitType becomes the SDK behavior code; callers use 1 for a role report, 2 for a
        // level-up and 4 for role creation. The coin count is always sent as 0.
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setBehavior(submitType);
        roleInfo.setCpUid(cpUid);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(level);
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setCoinNum(0);
        XKGlobalSDK.reportRoleInfo(roleInfo);
    }

    /**
     * Tells the game to return to account selection; nothing is sent if the engine was never
     * created.
     */
    private void changeUser() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "changeUser");

            if (nativeAndroid != null) {
                nativeAndroid.callExternalInterface("sendToJS", json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 未使用SDK提供的View进行登陆
     */
    private void doLoginUnView() {
        // Opens the SDK login only when no session exists; otherwise a toast reports that the user
        // is already logged in, and the login result arrives later through onLoginSucceed.
        if (!XKGlobalSDK.isLogged()) {
            XKGlobalSDK.launchLogin();
        } else {
            Toast.makeText(this, "已登录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 充值
     * @param pid
     * @param roleId
     * @param areaId
     * @param money
     * @param roleName
     * @param gameorder
     * @param level
     * @param isChange
     */
    private void onPay(String pid, String roleId, int areaId, float money, String roleName, String gameorder, int level, String isChange) {
        // Without an SDK session no purchase is attempted; the user only sees a toast.
        if (!XKGlobalSDK.isLogged()) {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The product and server names, callback URL and payload are fixed here; only the product
        // id and game order id vary per call.
        PurchaseParams purchaseParams = new PurchaseParams.Build(pid)
                .setOrderId(gameorder)
                .setProductName("钻石礼包")
                .setServerName("电信一区")
                .setPayCallbackUrl("")
                .setPayload("")
                .build();
        XKGlobalSDK.launchPurchase(purchaseParams);
    }

    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            //透明导航栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs and system overlays as well, so the bars are hidden again
        // each time.
        if (hasFocus) {
            hideBottomUIMenu();
            // The first focus gain only counts, because the game is still starting. Later gains
            // send "onResume" one second afterwards; for example, with resumeTime at 2 the message
            // is posted and the counter becomes 3.
            if (resumeTime > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("cmd", "onResume");

                            if (nativeAndroid != null) {
                                nativeAndroid.callExternalInterface("sendToJS", json.toString());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }

            resumeTime++;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nativeAndroid != null) {
            nativeAndroid.pause();
        }
        // The SDK is told about the pause even when the engine was never created.
        XKGlobalSDK.onMainActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAndroid != null) {
            nativeAndroid.resume();
        }
        // Tracker lifecycle calls happen only when the flag is on, matching the stop call in
        // onStop.
        if (GameCons.isOpenTapdb) {
            TyrantdbGameTracker.onResume(this);
        }
        XKGlobalSDK.onMainActivityResumed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (nativeAndroid == null) {
            return;
        }
        if (GameCons.isOpenTapdb) {
            TyrantdbGameTracker.onStop(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (nativeAndroid == null) {
            return;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (nativeAndroid == null) {
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so screens started by the SDK, such as login or payment, can finish.
        XKGlobalSDK.onMainActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards permission results for the request made by requestSDKPermissions in onCreate.
        XKGlobalSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
        // Double-press guard: the first back press shows a toast, posts WHAT_BACK for two seconds
        // later and consumes the key. A second press within that window reaches the default
        // handling, which ends in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isBack) {
                Toast.makeText(MainActivity.this, "한 번 더 누름시면 게임에서 탈되하겠습니다.", Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessageDelayed(WHAT_BACK, 2000);
                isBack = true;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setExternalInterfaces() {
        // Interfaces can only be bound to an engine that exists.
        if (nativeAndroid == null) {
            return;
        }
        // similar to JavaScript Interface
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            public void callback(String message) {
                Log.d(TAG, "收到egret消息！");
                try {
                    JSONObject json = new JSONObject(message);
                    // Each message from the game is parsed as JSON and handed to
                    // ExternalInterfaceUtil with the static instance; malformed JSON is logged and
                    // dropped.
                    ExternalInterfaceUtil.parse(json, context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        nativeAndroid.setExternalInterface("sendToNativeForPay", new INativePlayer.INativeInterface() {
            public void callback(String message) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back handling goes to the SDK instead of closing the activity; the actual exit happens
        // in the receiver's onExitGame.
        XKGlobalSDK.handleExitGame();
    }

    @Override
    protected void onDestroy() {
        // Closes the "logout" timer started when role data was reported.
        ThinkingAnalyticsMgr.track("logout","",GameCons.getServerTime());
        if (nativeAndroid != null) {
            nativeAndroid.exitGame();
        }

        if(handler != null) {
            // Drops a pending WHAT_BACK so the handler holds no message for the destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();

        try {
            // The process is killed only for a deliberate exit; a normal destroy, such as a
            // configuration change, leaves it running. The 500 ms delay gives the rest of
            // destruction time to finish.
            if (isGameExit) {
                //退出游戏后的处理操作
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void facebookLike() {
    }

    private void facebookInvite() {
    }

    private void share() {
    }

    private void showToast(final String info) {
        // Posting to the UI thread lets SDK callbacks call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, info, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
