/*
 * Robolectric tests of the SDK's plugin side as the game sees it. They cover copying bundled
 * plugins from assets, login and logout messages to the game's JavaScript, payment, exit, and
 * running with no plugins loaded. startGame builds MainActivity once the plugins are loaded and
 * records each SDK callback as a string in events. js sends a command as the JavaScript bridge
 * would and drains the main looper; lastToJS reads the newest message sent back. run starts an
 * activity from a captured intent. tearDown clears the plugin framework's singleton and resets the
 * SDK between tests.
 */
package com.valmelor.globalsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.didi.virtualapk.PluginManager;
import com.valmelor.globalsdk.internal.floater.Floater;
import com.valmelor.globalsdk.mxsj.MainActivity;
import com.valmelor.globalsdk.mxsj.TestSupport;
import com.valmelor.globalsdk.mxsj.cons.GameCons;
import com.valmelor.globalsdk.proguard.core.PluginChecker;
import com.valmelor.globalsdk.proguard.core.PluginLoader;
import com.valmelor.globalsdk.proguard.core.SdkApiImpl;
import com.valmelor.globalsdk.proguard.core.SdkManager;
import com.valmelor.globalsdk.util.Preferences;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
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
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkPluginsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();
    private MainActivity main;

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.sdkServer();
    }

    @After
    public void tearDown() throws Exception {
        unloadPlugins();
        TestSupport.reset();
    }

    @Test
    public void pluginsFromTheAssetsAreCopiedAndLoadedAndCopiedAgainForANewerApp() throws Exception {
        // Plugins load in the background at app start; the test waits for center and then checks
        // the others at once.
        TestSupport.runUntil("plugins loaded", () -> PluginChecker.isCenterLoaded(app), 5000);
        assertTrue(PluginChecker.isBaseLoaded(app) && PluginChecker.isLoginLoaded(app) && PluginChecker.isPayLoaded(app));
        File dir = app.getDir("plugins", Context.MODE_PRIVATE);
        for (String p : new String[]{"base", "login_korea", "pay_google", "center"}) {
            // Each installed plugin must match its asset byte for byte.
            assertArrayEquals(p, asset(p), Files.readAllBytes(new File(dir, p + ".apk").toPath()));
        }
        // the same app keeps its local plugins; a newer app (5 recorded, 6 now) copies the assets again
        File base = new File(dir, "base.apk");
        // Marking base.apk shows whether a later load copies over it.
        Files.write(base.toPath(), "old".getBytes());
        new PluginLoader(app).run();
        assertEquals("old", new String(Files.readAllBytes(base.toPath())));
        // With the stored code behind the app's, the next run must copy the assets again and then
        // record the current code.
        Preferences.putLong(PluginLoader.VERSION_CODE_KEY, 5);
        new PluginLoader(app).run();
        assertArrayEquals(asset("base"), Files.readAllBytes(base.toPath()));
        assertEquals(6, Preferences.getLong(PluginLoader.VERSION_CODE_KEY));
    }

    @Test
    public void loginSendsLoginCompleteAndOnlyALogoutTheGameDidNotAskForSendsChangeUser() throws Exception {
        startGame().recreate(); // as after a rotation: the SDK's events reach the new screen
        JSONObject first = login();
        UserToken user = XKGlobalSDK.getLoggedUser();
        assertEquals(user.getUid(), first.getString("login_account"));
        assertEquals(user.getToken(), first.getString("session_id"));
        // Asking to log in while logged in must start no activity and must report onLoginFailed to
        // the receiver.
        XKGlobalSDK.launchLogin(); // logged in already
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("onLoginFailed", events.get(events.size() - 1));

        js("{\"cmd\":\"sdklogout\"}");
        assertEquals("登出成功", ShadowToast.getTextOfLatestToast());
        assertFalse(XKGlobalSDK.isLogged());
        assertEquals("onLogout", events.get(events.size() - 1));
        // After the game's own logout, the newest message is still the earlier loginComplete, so
        // no changeUser was sent.
        assertEquals("loginComplete", lastToJS().getString("cmd"));
        // Logging in again yields the same device_id, so the ID stays stable across logins.
        assertEquals(first.getString("device_id"), login().getString("device_id"));
        // restart also logs out, and because the game did not ask for that logout, changeUser is
        // sent.
        js("{\"cmd\":\"restart\"}");
        assertFalse(XKGlobalSDK.isLogged());
        assertEquals("changeUser", lastToJS().getString("cmd"));
    }

    @Test
    public void payStartsThePayPluginWithTheParamsOnlyWhenLoggedIn() throws Exception {
        startGame();
        String pay = "{\"cmd\":\"onPay\",\"pid\":\"diamond_60\",\"roleId\":\"r1\",\"areaId\":1,\"tmoney\":0.99,"
                + "\"roleName\":\"hero\",\"gameorder\":\"o-1\",\"isChange\":\"0\",\"level\":3}";
        js(pay);
        // Before login, the SDK shows its not-logged-in toast and starts no activity.
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        login();
        js(pay);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SdkApiImpl.PAYMENT_ACTIVITY, intent.getComponent().getClassName());
        // The pay activity receives the order as JSON in the PURCHASE_PARAMS_JSON extra, where
        // gameorder appears as orderId.
        JSONObject params = new JSONObject(intent.getStringExtra("PURCHASE_PARAMS_JSON"));
        assertEquals("diamond_60", params.getString("pid"));
        assertEquals("o-1", params.getString("orderId"));
        run(intent);
        // With no real purchase made, the last event must be onPurchaseFailed, whose first
        // argument starts with unpaid: followed by JSON.
        assertTrue(events.get(events.size() - 1).startsWith("onPurchaseFailed unpaid: {"));
    }

    @Test
    public void exitGoesThroughTheBasePluginAndEndsTheGame() throws Exception {
        startGame();
        login();
        List<String> floater = new ArrayList<>();
        // A proxy floater records the names of the methods called on it, so the test can see
        // onDestroy on exit.
        SdkManager.getInstance().registerFloater((Floater) Proxy.newProxyInstance(Floater.class.getClassLoader(),
                new Class<?>[]{Floater.class}, (p, m, a) -> {
                    floater.add(m.getName());
                    return null;
                }));
        // Back on the game screen must open the base plugin's exit activity rather than quit at
        // once.
        main.onBackPressed();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SdkApiImpl.EXIT_ACTIVITY, intent.getComponent().getClassName());
        // Running the exit activity must call System.exit(0), which exits turns into a return
        // value.
        assertTrue(exits(() -> run(intent)));
        assertTrue(main.isFinishing());
        assertTrue(floater.contains("onDestroy"));
        assertFalse(XKGlobalSDK.isLogged());
        // a main screen created again afterwards is the SDK's new one
        Activity again = Robolectric.buildActivity(Activity.class).get();
        XKGlobalSDK.onMainActivityCreated(again);
        // The activity reported after exit becomes the SDK's main activity.
        assertSame(again, SdkManager.getInstance().getMainActivity());
    }

    @Test
    public void withoutThePluginsLoginFailsAndExitEndsTheGameAtOnce() throws Exception {
        startGame();
        // Done after startGame has waited for the plugins, so only the calls that follow see none
        // loaded.
        unloadPlugins();
        js("{\"cmd\":\"login\"}");
        assertEquals("onLoginFailed", events.get(events.size() - 1));
        // With no exit plugin, back must exit at once and start no activity.
        assertTrue(exits(() -> main.onBackPressed()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    /** The game screen as LaunchActivity leaves it, and a receiver of the SDK's events after the game's. */
    private ActivityController<MainActivity> startGame() throws Exception {
        TestSupport.phone(app);
        // MainActivity is built only after center is loaded, so commands that need the plugins can
        // work.
        TestSupport.runUntil("plugins loaded", () -> PluginChecker.isCenterLoaded(app), 5000);
        // The gateway, CDN and preload settings are set before the game screen is created.
        GameCons.GATE_WAY = "ws://gate.example:8001";
        GameCons.CDN = "http://cdn.example/";
        GameCons.PRELOAD_PATH = TestSupport.PRELOAD_DIR + "/";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the permission request
        XKGlobalSDK.registerSDKEventReceiver((XKSDKEventReceiver) Proxy.newProxyInstance(
                XKSDKEventReceiver.class.getClassLoader(), new Class<?>[]{XKSDKEventReceiver.class},
                (p, m, a) -> {
                    // Each callback is recorded by its method name, plus its first argument when
                    // that is a String.
                    events.add(m.getName() + (a != null && a[0] instanceof String ? " " + a[0] : ""));
                    return null;
                }));
        return controller;
    }

    private JSONObject login() throws Exception {
        js("{\"cmd\":\"login\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Login must go through the login plugin's activity, and running it must produce
        // loginComplete with a non-empty device_id.
        assertEquals(SdkApiImpl.LOGIN_ACTIVITY, intent.getComponent().getClassName());
        run(intent);
        JSONObject json = lastToJS();
        assertEquals("loginComplete", json.getString("cmd"));
        assertFalse(json.getString("device_id").isEmpty());
        return json;
    }

    private void js(String command) {
        EgretNativeAndroid.last.callFromJS("sendToNative", command);
        // Idling the main looper runs everything the command posted, so results can be asserted
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastToJS() throws Exception {
        List<EgretNativeAndroid.JsCall> sent = EgretNativeAndroid.last.sentToJS;
        // Only the newest message sent to JavaScript is parsed.
        return new JSONObject(sent.get(sent.size() - 1).message);
    }

    /** Starts the activity as Android would. */
    private static void run(Intent intent) {
        try {
            // The class named in the intent is built with that intent, so the activity reads its
            // extras as if launched normally.
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether what runs asks for System.exit(0); the exit is refused so the tests go on. */
    @SuppressWarnings("removal")
    private static boolean exits(Runnable r) {
        SecurityManager before = System.getSecurityManager();
        // Permits every check except exit, which it turns into a SecurityException naming the
        // status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            // Only status 0 counts as an exit; any other SecurityException message gives false.
            return e.getMessage().equals("exit 0");
        } finally {
            // The previous manager is restored even when the runnable throws something else.
            System.setSecurityManager(before);
        }
    }

    private byte[] asset(String plugin) throws Exception {
        // Reads a bundled plugin from the app's assets, the reference for what the loader should
        // install.
        return app.getAssets().open("xkglobalsdk/plugins/" + plugin).readAllBytes();
    }

    /** A process where the plugins did not load: the plugin framework holds none. */
    private static void unloadPlugins() throws Exception {
        // Reflection opens the private static field; setting it to null leaves the framework
        // holding no plugins.
        Field instance = PluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
