/*
 * Robolectric tests of the SDK's network side, run against the test server. They cover activation,
 * role reporting, signing and encryption of parameters, the form-encrypting interceptor, the
 * decrypting converter, callback outcomes, crash logging and upload, and plugin updates.
 * startServer writes the update files before any test runs. tearDown resets SDK state and clears
 * the plugin framework's singleton after each test. Tests wait for background HTTP calls with
 * runUntil. They use awaitNoCalls so that no request is still in flight when they count what the
 * server received.
 */
package com.valmelor.globalsdk;

import static org.junit.Assert.*;
import static com.valmelor.globalsdk.mxsj.TestSupport.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.didi.virtualapk.PluginManager;
import com.google.gson.reflect.TypeToken;
import com.valmelor.globalsdk.internal.api.*;
import com.valmelor.globalsdk.mxsj.*;
import com.valmelor.globalsdk.mxsj.cons.GameCons;
import com.valmelor.globalsdk.proguard.core.*;
import com.valmelor.globalsdk.proguard.crash.*;
import com.valmelor.globalsdk.proguard.gson.*;
import com.valmelor.globalsdk.proguard.interceptor.*;
import com.valmelor.globalsdk.proguard.request.*;
import com.valmelor.globalsdk.proguard.util.*;
import com.valmelor.globalsdk.util.Preferences;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.lang.annotation.Annotation;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;

import okhttp3.*;
import retrofit2.Call;
import standin.SdkApiServer;

@RunWith(RobolectricTestRunner.class)
public class SdkApiTest {

    /**
     * UPDATES holds the files offered to the SDK as plugin downloads; ASSETS holds the plugin APKs
     * bundled with the app.
     */
    static final File UPDATES = new File("target/test-plugin-updates"), ASSETS = new File("target/assets/xkglobalsdk/plugins");
    static SdkApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Deleted and recreated so files from an earlier run do not linger among the offered
        // updates.
        TestSupport.deleteTree(UPDATES);
        UPDATES.mkdirs();
        // base: higher (center's APK, to tell apart); login_korea: equal; pay_google: lower
        Files.copy(new File(ASSETS, "center").toPath(), new File(UPDATES, "base-2.apk").toPath());
        // The content of these one-byte files never matters: the test only checks that equal and
        // lower versions are not downloaded.
        Files.write(new File(UPDATES, "login_korea-1.apk").toPath(), new byte[1]);
        Files.write(new File(UPDATES, "pay_google-0.apk").toPath(), new byte[1]);
        // An APK not signed like the local plugin, offered later to show that such an update is
        // not taken.
        Files.copy(new File("target/plugins-unsigned/center").toPath(), new File(UPDATES, "unsigned.apk").toPath());
        server = TestSupport.sdkServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        noPluginLoaded();
    }

    // as in a new process (the stand-in keeps them in a static)
    static void noPluginLoaded() throws Exception {
        // The field is private, so reflection opens it; for a static field, set ignores its first
        // argument.
        var instance = PluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void awaitNoCalls() throws Exception {
        // Polls the dispatcher of the shared Retrofit client for up to 5000 ms until no call is
        // running.
        runUntil("calls", () -> RetrofitX.getInstance().httpClient.dispatcher().runningCallsCount() == 0, 5000);
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        // Splits each pair at its first '=', so a value may itself contain '=' as Base64 can. An
        // empty value such as c= maps to "". A duplicate key keeps its last value.
        for (String kv : query.split("&")) map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        return map;
    }

    @Test
    public void activationIsPostedOnceAndNotAgain() throws Exception {
        // Activation starts on its own; the test waits for the stored flag and then expects
        // exactly one new post.
        int before = server.received("Auth/activate").size();
        runUntil("ACTIVATED", () -> Preferences.getBoolean(ActivationHelper.ACTIVATED_KEY, false), 5000);
        assertEquals(before + 1, server.received("Auth/activate").size());

        // With the flag stored, activating again must not post. Idling the main looper and
        // draining the dispatcher give any stray call time to arrive before the count is checked.
        ActivationHelper.activate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitNoCalls();
        assertEquals(before + 1, server.received("Auth/activate").size());
    }

    @Test
    public void submitUserDataReportsTheRoleOnlyWhenLoggedIn() throws Exception {
        TestSupport.phone(RuntimeEnvironment.getApplication());
        GameCons.GATE_WAY = "gate";
        Robolectric.buildActivity(MainActivity.class).setup();
        var cmd = "{'cmd':'submitUserData','areaid':'1','roleid':'r1','ucid':'u1','level':%d,'rolename':'hero','servername':'S1'}";
        // Level 3 is sent before login and must produce no report; the single post checked below
        // carries level 5, sent after login.
        EgretNativeAndroid.last.callFromJS("sendToNative", String.format(cmd, 3));
        shadowOf(Looper.getMainLooper()).idle();
        SdkManager.getInstance().onLoginSucceed(new UserToken("uid7", "sess7"));
        EgretNativeAndroid.last.callFromJS("sendToNative", String.format(cmd, 5));
        runUntil("role report", () -> !server.received("Index/updateGameRole").isEmpty(), 5000);
        awaitNoCalls();

        var posts = server.received("Index/updateGameRole");
        assertEquals(1, posts.size());
        // containsAll checks a subset, so extra params do not fail the test; here cp_uid carries
        // roleid r1 and role_id carries ucid u1.
        assertTrue(posts.get(0).params.entrySet().containsAll(parse("behavior=1&cp_uid=r1&role_id=u1&role_name=hero"
                + "&role_level=5&server_id=1&server_name=S1&coin_num=0&userid=uid7&sessionid=sess7").entrySet()));
    }

    @Test
    public void signatureRules() throws Exception {
        var p = parse("b=2&a=1&c=");
        // The expected sign sorts the keys and drops the empty c. It joins the pairs with '&' and
        // appends the app key with no separator. The MD5 is then printed as 32 lower-case hex
        // digits, with %032x keeping leading zeros.
        var md5 = MessageDigest.getInstance("MD5").digest("a=1&b=2sample-app-key".getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), ParamsSigner.computeSign(p));

        p.putAll(parse("password=pw&newpwd=np"));
        // signAndEncrypt returns the encrypted query string; decrypting and parsing it shows the
        // params as actually sent.
        var sent = parse(CryptoUtils.decrypt(ParamsSigner.signAndEncrypt(p)));
        assertFalse(sent.containsKey("c"));
        assertEquals(CryptoUtils.encryptPassword("pw"), sent.get("password"));
        assertEquals(CryptoUtils.encryptPassword("np"), sent.get("newpwd"));
        // signed over the plain passwords
        var sign = sent.remove("sign");
        sent.putAll(parse("password=pw&newpwd=np"));
        assertEquals(ParamsSigner.computeSign(sent), sign);
    }

    @Test
    public void interceptorEncryptsPostFormsOnly() throws Exception {
        var seen = new ArrayList<Request>();
        // The recording interceptor comes after FormBodyInterceptor, so it sees each request as
        // rewritten.
        var client = new OkHttpClient.Builder().addInterceptor(FormBodyInterceptor.create()).addInterceptor(chain -> {
            seen.add(chain.request());
            return chain.proceed(chain.request());
        }).build();
        var get = new Request.Builder().url(RetrofitX.BASE_URL + "x").build();
        var form = get.newBuilder().post(new FormBody.Builder().add("k", "v").build()).build();
        var json = get.newBuilder().post(RequestBody.create(MediaType.parse("application/json"), "{}")).build();
        // An ASCII agent must reach the User-Agent header, while the non-ASCII value set next must
        // leave no such header at all.
        System.setProperty("http.agent", "Agent/1.0");
        // The order fixes the indices checked below: 0 is the form, 1 the GET, 2 the JSON post, 3
        // the form again under the non-ASCII agent.
        for (Request r : Arrays.asList(form, get, json)) client.newCall(r).execute();
        System.setProperty("http.agent", "代理/1.0");
        client.newCall(form).execute();
        // Cleared so the property does not carry over into later tests.
        System.clearProperty("http.agent");
        var sent = (FormBody) seen.get(0).body();
        // The form's fields are replaced by a single field named data, holding the encrypted query
        // string.
        assertEquals(1, sent.size());
        assertEquals("data", sent.name(0));
        assertEquals("v", parse(CryptoUtils.decrypt(sent.value(0))).get("k"));
        assertEquals("Agent/1.0", seen.get(0).header("User-Agent"));
        // assertSame proves GET and JSON requests pass through as the very same objects, not even
        // rebuilt.
        assertSame(get, seen.get(1));
        assertSame(json, seen.get(2));
        assertEquals("data", ((FormBody) seen.get(3).body()).name(0));
        assertNull(seen.get(3).header("User-Agent"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void converterDecryptsAndCallbackBranches() throws Exception {
        // The converter is built for ApiResponse<Void>, the type the callback expects, with null
        // given for the Retrofit instance.
        var converter = GsonConverterFactory.create().responseBodyConverter(
                TypeToken.getParameterized(ApiResponse.class, Void.class).getType(), new Annotation[0], null);
        var out = new ArrayList<String>();
        RequestCallback<Void> callback = new RequestCallback<Void>() {
            public void onSucceed(Void data) { out.add("succeed"); }
            public void onFailed(String error) { out.add(error); }
        };
        var call = RetrofitX.service().activate("x");
        // Each body is encrypted as the server sends it; code 0 must reach onSucceed, and code 3
        // must reach onFailed with the server's msg.
        for (String json : Arrays.asList("{\"code\":0,\"msg\":\"ok\"}", "{\"code\":3,\"msg\":\"denied\"}")) {
            var body = ResponseBody.create(null, CryptoUtils.encrypt(json));
            callback.onResponse(call, retrofit2.Response.success((ApiResponse<Void>) converter.convert(body)));
        }
        // In order, an HTTP 500 must give SERVICE, a success with a null body CONNECT, and a
        // socket timeout TIMEOUT.
        callback.onResponse(call, retrofit2.Response.error(500, ResponseBody.create(null, "")));
        callback.onResponse(call, retrofit2.Response.success((ApiResponse<Void>) null));
        callback.onFailure(call, new SocketTimeoutException());
        assertEquals(Arrays.asList("succeed", "denied", RequestCallback.SERVICE, RequestCallback.CONNECT, RequestCallback.TIMEOUT), out);
    }

    @Test
    public void crashIsLoggedHandedOnAndUploadedNextStart() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        // A user is logged in first so the crash log can record its uid.
        SdkManager.getInstance().onLoginSucceed(new UserToken("uid7", "sess7"));
        var handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn.add(e);
        // Set before the first install so CrashHandler saves it as the handler to pass crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        CrashHandler.install(app);
        CrashHandler.install(app); // MainActivity's, after the SDK's: it replaces that one, not chained behind
        // Had the second install saved the first CrashHandler, the crash would pass through two
        // handlers; defaultHandler must still be the original one.
        assertSame(previous, ((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultHandler);
        var boom = new IllegalStateException("boom");
        // Thrown on its own thread so the default handler receives it; join waits until logging
        // and handing on are done.
        var thread = new Thread(() -> { throw boom; });
        thread.start();
        thread.join();
        assertEquals(Collections.singletonList(boom), handedOn);
        var logs = CrashFiles.listCrashFiles(app);
        assertEquals(1, logs.length);
        var log = new String(read(logs[0]));
        // The log starts with date and time, the uid line and the device lines, then a blank line
        // and the stack trace; (?s) lets .* span the trace's lines.
        assertTrue(log, log.matches("(?s)[-\\d]{10} [:\\d]{8}\nLogged Uid: uid7\nApp Version: .+\nSDK Version: .+\n"
                + "OS Version: .+\nVendor: .+\nModel: .+\nCPU ABI: .+\n\njava.lang.IllegalStateException: boom\n.*"));

        // the next start; the server refuses the empty log (no crash_log), which stays
        var refused = new File(CrashFiles.getCrashDir(app), "1.log");
        refused.createNewFile();
        CrashReporter.report(app);
        // The real log vanishing shows that an accepted upload deletes its file, while the refused
        // empty one stays.
        runUntil("upload", () -> !logs[0].exists(), 5000);
        assertTrue(refused.exists());
        // The server must have received the log text unchanged in crash_log.
        assertTrue(server.received("Auth/crash").stream().anyMatch(r -> log.equals(r.params.get("crash_log"))));
    }

    @Test
    public void higherPluginIsDownloadedAndAppliedOnNextLoad() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        File downloads = app.getDir(PluginLoader.DOWNLOADING_DIR, 0), plugins = app.getDir(PluginLoader.PLUGINS_DIR, 0);
        // The download runs on its own at app start; only base, offered above its bundled version,
        // is expected in the download dir.
        runUntil("download", () -> new File(downloads, "base.apk").exists(), 5000);

        noPluginLoaded(); // the next load
        // Running the loader again installs the downloaded base.apk in the plugins dir, replacing
        // the bundled one.
        new PluginLoader(app).run();
        assertArrayEquals(read(new File(UPDATES, "base-2.apk")), read(new File(plugins, "base.apk")));
        // Neither the equal nor the lower version was downloaded.
        assertFalse(new File(downloads, "login_korea.apk").exists());
        assertFalse(new File(downloads, "pay_google.apk").exists());

        // a name leading out of the download dir (into the plugins dir) is refused
        var escaping = new PluginEntry();
        // Were this name accepted, base-2.apk's bytes would overwrite the installed
        // login_korea.apk; comparing with the bundled asset proves they did not.
        escaping.name = "../" + plugins.getName() + "/login_korea";
        escaping.version = 2;
        escaping.source = RetrofitX.BASE_URL + "plugins/base-2.apk";
        // downloadUpdates is private, so it is reached through reflection and given a one-entry
        // list.
        var download = PluginLoader.class.getDeclaredMethod("downloadUpdates", List.class);
        download.setAccessible(true);
        download.invoke(new PluginLoader(app), Collections.singletonList(escaping));
        assertArrayEquals(read(new File(ASSETS, "login_korea")), read(new File(plugins, "login_korea.apk")));

        // a higher version not signed as the local plugin is not taken
        var unsigned = new PluginEntry();
        unsigned.name = "center";
        unsigned.version = 2;
        unsigned.source = RetrofitX.BASE_URL + "plugins/unsigned.apk";
        download.invoke(new PluginLoader(app), Collections.singletonList(unsigned));
        // The unsigned APK must not be left in the download dir to be installed on the next load.
        assertFalse(new File(downloads, "center.apk").exists());
    }
}
