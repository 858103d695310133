/*
 * Exercises MainActivity as the game screen: the page URL it loads, how JS commands reach their
 * handlers, the background preload rounds, the back-key exit and lifecycle forwarding. main()
 * fills the GameCons statics, initializes analytics and picks the qudao, then builds and resumes
 * the activity. JS lines go in through EgretNativeAndroid.last with the main looper idled after
 * each. lastToJS, nextStarted and taEvents read back what was sent, started and tracked. Tests
 * that need version or resource answers start a GameServer over stubs/cdn, which tearDown stops.
 */
package com.valmelor.globalsdk.mxsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.valmelor.globalsdk.mxsj.cons.GameCons;
import com.valmelor.globalsdk.mxsj.cons.QudaoCons;
import com.valmelor.globalsdk.mxsj.util.CommonUtil;
import com.valmelor.globalsdk.mxsj.util.QudaoUtil;
import com.valmelor.globalsdk.mxsj.util.ThinkingAnalyticsMgr;
import com.valmelor.globalsdk.internal.floater.Floater;
import com.valmelor.globalsdk.proguard.core.PluginChecker;
import com.valmelor.globalsdk.proguard.core.SdkManager;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity is expected to write lang and updateTime into this preferences file, which the
     * tests then read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("share_data", Context.MODE_PRIVATE);
    private GameServer gameServer;

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.sdkServer();
    }

    @After
    public void tearDown() {
        if (gameServer != null) gameServer.stop();
        TestSupport.reset();
    }

    /** MainActivity after what LaunchActivity sets. */
    private ActivityController<MainActivity> main() {
        TestSupport.phone(app);
        // Without a gateway MainActivity finishes and returns to LaunchActivity, as the second
        // test shows.
        GameCons.GATE_WAY = "gate.example:8001";
        GameCons.VERSION = "1.6.0";
        GameCons.LANGUAGE = "en";
        GameCons.isDebug = 1;
        GameCons.loadingLang = "{}";
        GameCons.CDN = GameServer.CDN_URL;
        GameCons.NAME_SPACE = "h5.example";
        // Kept with a trailing slash; the preload tests look under PRELOAD_DIR/h5.example, the
        // NAME_SPACE set below.
        GameCons.PRELOAD_PATH = TestSupport.PRELOAD_DIR + "/";
        GameCons.VERSION_URL = "https://h5.example/api/v1/server/getVerUpUrl?cc=5504";
        GameCons.appPackageName = app.getPackageName();
        GameCons.ta_server_url = "https://ta.example/";
        ThinkingAnalyticsMgr.init(app);
        QudaoUtil.qudao = QudaoCons.SHOU_MENG_OVERSEAS_4;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void js(String line) {
        EgretNativeAndroid.last.callFromJS("sendToNative", line);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Message of the most recent call to JS, or "" when none was sent, so contains checks never
     * meet an empty list.
     */
    private String lastToJS() {
        List<EgretNativeAndroid.JsCall> sent = EgretNativeAndroid.last.sentToJS;
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1).message;
    }

    /**
     * Pops the next started intent. It returns the component class for an explicit intent, the
     * data URI for an implicit one such as the store view, and null when none is queued.
     */
    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getData().toString();
    }

    /**
     * One "name@epochMillis " entry per event of the shared analytics instance, in order, so tests
     * can match a name with its time as a substring.
     */
    private String taEvents() {
        StringBuilder names = new StringBuilder();
        for (ThinkingAnalyticsSDK.Event e : ThinkingAnalyticsSDK.sharedInstance(app, "YOUR_TA_APP_ID", null).events) {
            names.append(e.name).append('@').append(e.time.getTime()).append(' ');
        }
        return names.toString();
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void enterGameFadesTheCoverAndSendsGameInitData() throws Exception {
        MainActivity main = main().get();
        assertEquals(GameServer.CDN_URL + "index.html?isios=false&isChangeLogin=true&qudao=5504", EgretNativeAndroid.last.getUrl());
        // The cover is taken as the second child of the content frame.
        View cover = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(1);

        js("{\"cmd\":\"enterGame\"}");
        // Polls up to 3000 ms until the cover's fade ends with it GONE.
        TestSupport.runUntil("cover faded", () -> cover.getVisibility() == View.GONE, 3000);
        // Each field mirrors a static set in main(); gameInitData is expected to be the last
        // message sent to JS.
        assertEquals("{\"cmd\":\"gameInitData\",\"gateWay\":\"gate.example:8001\",\"version\":\"1.6.0\",\"language\":\"en\","
                + "\"qudao\":5504,\"isIos\":false,\"isDebug\":1,\"loadingLang\":\"{}\",\"appVer\":6}", lastToJS());
    }

    @Test
    public void withoutGateWayOrOpenGlEs2TheGameDoesNotStart() {
        // main() is not called and a saved-state bundle is passed; the activity finishes and
        // starts LaunchActivity instead.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(new Bundle()).get();
        assertTrue(restored.isFinishing());
        assertEquals(LaunchActivity.class.getName(), nextStarted());

        ConfigurationInfo gl1 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x10000 is ES 1.0, below
        // the 2.0 the toast asks for.
        gl1.reqGlEsVersion = 0x10000;
        GameCons.GATE_WAY = "gate.example:8001";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl1);
        MainActivity blank = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) blank.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void eachCommandReachesItsHandlerWithTheTypesItReads() {
        MainActivity main = main().get();
        List<Bundle> got = new ArrayList<>();
        Handler real = CommonUtil.handler;
        // Wraps the handler to keep each message's data bundle and then pass the message on, so
        // the real handling still runs.
        CommonUtil.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.getData());
                real.handleMessage(msg);
            }
        };

        js("not json");
        assertEquals(0, got.size());

        js("{\"cmd\":\"onPay\",\"pid\":\"p1\",\"areaId\":3,\"tmoney\":9.99}");
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        // assertEquals on Object compares boxed types, so areaId must arrive as an Integer and
        // tmoney as a Float, not a Long or Double.
        assertEquals(3, got.get(0).get("areaId"));
        assertEquals(9.99f, got.get(0).get("tmoney"));

        js("{\"cmd\":\"submitUserData\",\"areaid\":\"7\",\"roleid\":\"r1\",\"ucid\":\"u1\",\"level\":5,\"rolename\":\"n\","
                + "\"isFirstLogin\":1,\"servername\":\"s7\",\"created_time\":1700000000,\"vip\":2}");
        assertEquals(1, got.get(1).get("isFirstLogin"));
        // created_time is kept as a Long in seconds; the create_user event time is that value in
        // milliseconds.
        assertEquals(1700000000L, got.get(1).get("created_time"));
        assertTrue(taEvents().contains("create_user@1700000000000"));
        assertEquals(5, TyrantdbGameTracker.level);
        assertEquals("7", TyrantdbGameTracker.server);

        shadowOf(app).clearNextStartedActivities();
        js("{\"cmd\":\"showMarket\"}");
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), nextStarted());

        js("{\"cmd\":\"finish\"}");
        assertTrue(main.isFinishing());
    }

    @Test
    public void setLangSavesItAndRefetchesTheVersionAndDeletePreloadDirClearsTheDir() throws Exception {
        // The server reports 1.6.2, unlike the 1.6.0 main() sets, so a refetch shows in
        // GameCons.VERSION.
        gameServer = new GameServer(new File("stubs/cdn"), "1.6.2");
        gameServer.start();
        main();
        js("{\"cmd\":\"setLang\",\"lang\":\"ko\"}");
        // Waits up to 10 s on LANGUAGE, then expects VERSION to already hold the server's value.
        TestSupport.runUntil("version refetched", () -> "ko".equals(GameCons.LANGUAGE), 10000);
        assertEquals("1.6.2", GameCons.VERSION);
        assertEquals("ko", prefs.getString("lang", null));

        File md5 = new File(TestSupport.PRELOAD_DIR, "h5.example/md5.txt");
        // Both calls must return true, so neither the directory nor the file may exist yet.
        assertTrue(md5.getParentFile().mkdirs() && md5.createNewFile());
        // commit writes synchronously, so the activity reads "2" when the command runs.
        prefs.edit().putString("updateTime", "2").commit();
        js("{\"cmd\":\"deletePreloadDir\"}");
        assertFalse(TestSupport.PRELOAD_DIR.exists());
        assertEquals("", prefs.getString("updateTime", null));
    }

    @Test
    public void backgroundRoundsRecordTwoThenThreeAndStop() throws Exception {
        gameServer = new GameServer(new File("stubs/cdn"), "1.6.0");
        gameServer.start();
        // Starting at round "1", the activity runs rounds "1" and "2", moving updateTime to "2"
        // and then "3".
        GameCons.updateTime = "1";
        main();
        TestSupport.runUntil("round 3 recorded", () -> "3".equals(GameCons.updateTime), 20000);
        // Runs four more seconds of main-looper work; updateTime is then expected to still read
        // "3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals("3", prefs.getString("updateTime", null));
        String events = taEvents();
        assertTrue(events, events.indexOf("background_second_update_over") < events.indexOf("background_third_update_over"));
        File res = new File(TestSupport.PRELOAD_DIR, "h5.example/resource");
        // round "1": the heroes and maps left out; round "2": the last heroes and held-back effects
        for (String f : new String[] {"heros/hero_1004.png", "map/map_2.png", "heros/hero_1003.png", "effect/eff_boss.png"}) {
            assertTrue(f, new File(res, f).isFile());
        }
        // The resource list is fetched twice, once for each round run.
        assertEquals(2, gameServer.requests.stream().filter(p -> p.endsWith("default.res.json")).count());
    }

    @Test
    public void backKeyTwiceWithinTwoSecondsGoesToTheSdkExit() throws Exception {
        ActivityController<MainActivity> c = main();
        MainActivity main = c.get();
        TestSupport.runUntil("exit plugin loaded", () -> PluginChecker.isBaseLoaded(main), 10000);
        shadowOf(app).clearNextStartedActivities();
        // The second press comes 2100 ms after the first, outside the two-second window, so it
        // shows the prompt again instead of exiting.
        back(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("한 번 더 누름시면 게임에서 탈되하겠습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // The third press falls inside the window of the second and starts the plugin's exit
        // activity.
        back(main);
        assertEquals("com.valmelor.globalsdk.plugin.base.ExitGameHandleActivity", nextStarted());
    }

    @Test
    public void pauseAndResumeReachEgretAndTheSdkAndRegainedFocusSendsOnResume() {
        ActivityController<MainActivity> c = main();
        List<String> floater = new ArrayList<>();
        // A dynamic proxy records the name of each Floater method called and returns null, which
        // suits void methods.
        SdkManager.getInstance().registerFloater((Floater) Proxy.newProxyInstance(Floater.class.getClassLoader(),
                new Class<?>[] {Floater.class}, (p, m, a) -> {
                    floater.add(m.getName());
                    return null;
                }));
        c.pause();
        assertTrue(EgretNativeAndroid.last.isPaused());
        c.resume();
        assertFalse(EgretNativeAndroid.last.isPaused());
        // onCreate is expected first although the floater is registered after setup.
        assertEquals(Arrays.asList("onCreate", "onPause", "onResume"), floater);

        c.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The first focus gain, with no focus lost before it, sends no onResume.
        assertFalse(lastToJS().contains("onResume"));
        c.windowFocusChanged(false).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Losing focus and then regaining it sends onResume within 1100 ms.
        assertEquals("{\"cmd\":\"onResume\"}", lastToJS());
    }
}
