/*
 * Drives MainActivity through the Egret JS bridge under Robolectric and checks two paths: the
 * fbShare round trip through AgentActivity and a Facebook activity result, and the
 * ThinkingAnalytics events recorded for login, submitUserData and submitLevelUp commands.
 * startGame forces the default time zone to Asia/Seoul, initializes analytics with a set server
 * URL, builds MainActivity and keeps the EgretNativeAndroid instance it created. js(String) feeds
 * commands in and idles the main looper before any assertion runs. js() and named() read back what
 * reached JS and what was tracked.
 */
package com.valmelor.globalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.valmelor.globalsdk.internal.AgentActivity;
import com.valmelor.globalsdk.mxsj.MainActivity;
import com.valmelor.globalsdk.mxsj.TestSupport;
import com.valmelor.globalsdk.mxsj.cons.GameCons;
import com.valmelor.globalsdk.mxsj.util.QudaoUtil;
import com.valmelor.globalsdk.mxsj.util.ThinkingAnalyticsMgr;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

@RunWith(RobolectricTestRunner.class)
public class ShareAnalyticsTest {

    /**
     * Extra key under which the request to the Facebook activity carries its bridge bundle; the
     * error test copies that bundle and adds an "error" bundle to it.
     */
    private static final String BRIDGE_ARGS = "com.facebook.platform.protocol.BRIDGE_ARGS";
    private static final TimeZone SEOUL = TimeZone.getTimeZone("Asia/Seoul");
    /**
     * Read when JUnit creates the instance for a test, before startGame changes the default, so
     * tearDown can put the JVM-wide default back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ThinkingAnalyticsSDK ta;
    private EgretNativeAndroid egret;

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.sdkServer();
    }

    @Before
    public void startGame() {
        TimeZone.setDefault(SEOUL);
        app = RuntimeEnvironment.getApplication();
        TestSupport.phone(app);
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        GameCons.ta_server_url = "https://ta.example/";
        ThinkingAnalyticsMgr.init(app);
        ta = ThinkingAnalyticsSDK.sharedInstance(app, "YOUR_TA_APP_ID", GameCons.ta_server_url);
        // The shared instance keeps its events and its dynamic super properties tracker between
        // tests, so both are cleared and counts such as the single click_login start from nothing.
        ta.events.clear();
        ta.setDynamicSuperPropertiesTracker(null);
        GameCons.GATE_WAY = "ws://gate.example:8001";
        Robolectric.buildActivity(MainActivity.class).setup();
        egret = EgretNativeAndroid.last;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        GameCons.isOpenTapdb = true;
        TestSupport.reset();
    }

    @Test
    public void fbShareEndsInFBShareSuccessToJs() throws Exception {
        Bundle posted = new Bundle();
        posted.putString("completionGesture", "post");
        posted.putString("postId", "p1");
        Activity agent = share(data -> data.putExtra("com.facebook.platform.protocol.RESULT_ARGS", posted));
        // contains on the list needs one message equal to this exact JSON, not one that merely
        // holds it.
        assertTrue(js().contains("{\"cmd\":\"FBShareSuccess\"}"));
        assertTrue(agent.isFinishing());
    }

    @Test
    public void cancelOrErrorCallsOnShareFailedAndFinishes() throws Exception {
        for (String error : new String[]{"UserCanceled", "ApplicationError"}) {
            Activity agent = share(data -> {
                // Copies the request's bridge bundle, adds an error bundle carrying error_type,
                // and stores it back under the same key in the result data.
                Bundle bridge = new Bundle(data.getBundleExtra(BRIDGE_ARGS));
                Bundle errorData = new Bundle();
                errorData.putString("error_type", error);
                bridge.putBundle("error", errorData);
                data.putExtra(BRIDGE_ARGS, bridge);
            });
            assertTrue(agent.isFinishing());
        }
        // Log entries collect over the loop, so two onShareFailed lines under the MainActivity tag
        // mean both error types reached the failure path.
        assertEquals(2, ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(l -> l.msg.startsWith("onShareFailed")).count());
        // toString joins every message, so this checks that no message anywhere mentions
        // FBShareSuccess.
        assertFalse(js().toString().contains("FBShareSuccess"));
    }

    @Test
    public void appTrackSendsOncePerInstallAndTrackDropsInvalidJson() throws Exception {
        js("{\"cmd\":\"login\"}");
        js("{\"cmd\":\"login\"}");
        ThinkingAnalyticsMgr.track("bad", "{oops", 1L);
        assertEquals(1, named("click_login").size());
        assertTrue(named("bad").isEmpty());
    }

    @Test
    public void submitUserDataTracksCreateUserOnFirstLoginAndTapdbOnlyWhenOn() throws Exception {
        js("{\"cmd\":\"submitUserData\",\"areaid\":\"1\",\"roleid\":\"r1\",\"ucid\":\"u1\",\"level\":5,\"rolename\":\"hero\","
                + "\"isFirstLogin\":1,\"servername\":\"S1\",\"created_time\":1700000000,\"vip\":2}");
        ThinkingAnalyticsSDK.Event created = named("create_user").get(0);
        // Properties come in this order: ty from QudaoUtil.qudao, sid from areaid as a string,
        // ucid, then vip and level as numbers.
        assertEquals("{\"ty\":" + QudaoUtil.qudao + ",\"sid\":\"1\",\"ucid\":\"u1\",\"vip\":2,\"level\":5}", created.properties.toString());
        // created_time is in seconds: 1700000000 times 1000 gives the event time 1700000000000 ms,
        // and the account id is the roleid.
        assertEquals(new Date(1700000000000L), created.time);
        assertEquals("r1", created.accountId);
        assertEquals(5, TyrantdbGameTracker.level);
        assertEquals("1", TyrantdbGameTracker.server);

        GameCons.isOpenTapdb = false;
        js("{\"cmd\":\"submitUserData\",\"areaid\":\"2\",\"roleid\":\"r1\",\"ucid\":\"u1\",\"level\":7,\"rolename\":\"hero\","
                + "\"isFirstLogin\":0,\"servername\":\"S2\",\"created_time\":1700000000,\"vip\":2}");
        assertEquals(1, named("create_user").size());
        // Level 7 and areaid "2" did not reach the tracker while isOpenTapdb was false, and
        // isFirstLogin 0 added no second create_user.
        assertEquals(5, TyrantdbGameTracker.level);
        assertEquals("1", TyrantdbGameTracker.server);
    }

    @Test
    public void submitLevelUpSetsDynamicSuperPropertiesAndTracksLevelup() throws Exception {
        js("{\"cmd\":\"submitLevelUp\",\"areaid\":\"1\",\"roleid\":\"r1\",\"ucid\":\"u1\",\"level\":6,\"rolename\":\"hero\","
                + "\"servername\":\"S1\",\"vip\":2,\"server_time\":1700000100}");
        ThinkingAnalyticsSDK.Event levelup = named("levelup").get(0);
        JSONObject p = levelup.properties;
        assertEquals(2, p.getInt("vip"));
        assertEquals(6, p.getInt("level"));
        // old_level is asserted one below the sent level 6, though this test sends no earlier
        // level.
        assertEquals(5, p.getInt("old_level"));
        // Only the form yyyy-MM-dd HH:mm:ss.SSS is checked, not the value.
        assertTrue(p.getString("dynamicTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals(new Date(1700000100000L), levelup.time);
        assertEquals(6, TyrantdbGameTracker.level);
    }

    /** fbShare from JS, AgentActivity started, FacebookActivity answered as Facebook would (answer fills the result). */
    private Activity share(Consumer<Intent> answer) throws Exception {
        js("{\"cmd\":\"fbShare\"}");
        // AgentActivity is built from the intent the game actually started, so it gets that
        // intent's extras.
        Activity agent = Robolectric.buildActivity(AgentActivity.class, started(AgentActivity.class.getName())).setup().get();
        Intent facebook = started("com.facebook.FacebookActivity");
        // The result starts as a copy of the request, so it keeps extras such as BRIDGE_ARGS that
        // answer may change.
        Intent data = new Intent(facebook);
        answer.accept(data);
        // Passing the request intent lets Robolectric match the result to that start; idling then
        // runs the posted work that messages JS and finishes the agent.
        shadowOf(agent).receiveResult(facebook, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return agent;
    }

    /**
     * Pops started intents in order and returns the first whose component class is className.
     * Intents skipped on the way, including implicit ones with no component, are dropped, and an
     * empty queue throws AssertionError.
     */
    private Intent started(String className) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(className)) return next;
        }
        throw new AssertionError(className + " not started");
    }

    /**
     * Calls the bridge the way JS does, under "sendToNative", then idles so work the command posts
     * to the main looper completes before the caller asserts.
     */
    private void js(String command) {
        egret.callFromJS("sendToNative", command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> js() {
        List<String> sent = new ArrayList<>();
        for (EgretNativeAndroid.JsCall call : egret.sentToJS) sent.add(call.message);
        return sent;
    }

    private List<ThinkingAnalyticsSDK.Event> named(String name) {
        List<ThinkingAnalyticsSDK.Event> found = new ArrayList<>();
        for (ThinkingAnalyticsSDK.Event e : ta.events) if (e.name.equals(name)) found.add(e);
        return found;
    }
}
