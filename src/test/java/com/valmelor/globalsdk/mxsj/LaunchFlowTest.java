/*
 * Runs LaunchActivity end to end against a GameServer serving a version and a CDN directory. It
 * checks which resources each preload round downloads, how md5.txt records them, what updateTime
 * becomes, and which text each failure shows. launch() saves the round, drains started activities,
 * builds LaunchActivity and polls until its condition holds, while serve() swaps the running
 * server. One test puts a relay between the app and the server as HTTP proxy to break off a
 * download. tearDown stops both, clears the HTTPS proxy properties and resets TestSupport.
 */
package com.valmelor.globalsdk.mxsj;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.valmelor.globalsdk.mxsj.util.CommonUtil;
import com.valmelor.globalsdk.mxsj.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private static final File CDN = new File("target/launch-flow-cdn");
    /**
     * Listed in sorted order; downloaded() reports in this order, so every expected list follows
     * it.
     */
    private static final List<String> FILES = Arrays.asList("config/game.json", "config/lang-en.json", "effect/eff_boss.png",
            "effect/eff_hit.png", "heros/hero_1001.png", "heros/hero_1003.png", "heros/hero_1004.png",
            "map/map_1.png", "map/map_2.png", "skill/skill_1001.png", "skill/skill_1002.png",
            "ui/common.json", "ui/common.png");
    /**
     * Peeks without removing, so the test can still pop the started intent afterwards.
     */
    private static final Predicate<Activity> STARTED = a -> shadowOf(a).peekNextStartedActivity() != null;
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private ServerSocket relay;

    @BeforeClass
    public static void buildCdn() throws IOException {
        // Rebuilt from empty once per class; each file holds its own relative path as text, so a
        // downloaded file's content names it.
        TestSupport.deleteTree(CDN);
        for (String f : FILES) write(new File(CDN, "resource/" + f), f);
    }

    @After
    public void tearDown() throws IOException {
        if (server != null) server.stop();
        if (relay != null) relay.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        TestSupport.reset();
    }

    @Test
    public void firstLaunchPreloadsTheFirstRoundAndStartsMainActivity() throws Exception {
        serve(CDN, "1.6.0");
        LaunchActivity a = launch("", STARTED);
        assertTrue(server.requests.contains("https /api/v1/server/getVerUpUrl"));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(TestSupport.PRELOAD_DIR + "/", main.getStringExtra("preloadPath"));
        // round "": first heroes, skills, maps; effects but the held-back one; the atlas and its png; the rest
        assertEquals(Arrays.asList("config/game.json", "config/lang-en.json", "effect/eff_hit.png", "heros/hero_1001.png",
                "map/map_1.png", "skill/skill_1001.png", "ui/common.json", "ui/common.png"), downloaded());
        String md5txt = read(new File(CommonUtil.getTargetDir(), "md5.txt"));
        for (String f : downloaded()) {
            assertEquals(f, read(new File(CommonUtil.getTargetDir(), "resource/" + f)));
            // Each download needs a line "resource/<path>?v=<md5 of the CDN file>" ending in CRLF.
            assertTrue(md5txt.contains(record(f)));
        }
        assertEquals("1", updateTime());
        // Percent done, a megabyte figure and a KB/S speed, separated by two spaces.
        assertTrue(text(a).matches("100\\.0%  0\\.0MB  \\d+KB/S"));
    }

    @Test
    public void minorVersionAboveSixOpensTheStoreAndClearsTheRound() throws Exception {
        // md5.txt gets a record first, so clearing the preload directory is visible.
        write(new File(TestSupport.PRELOAD_DIR, "h5.example/md5.txt"), "resource/map/map_1.png?v=1\r\n");
        // Minor version 7 is above 6, so the launch opens the store.
        serve(CDN, "1.7.0");
        LaunchActivity a = launch("1", STARTED);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        // The preload directory is deleted and the round reset to "".
        assertFalse(TestSupport.PRELOAD_DIR.exists());
        assertEquals("", updateTime());
        assertEquals(server.apkUpdate + "...0.0%", text(a));
    }

    @Test
    public void launchErrorsShowTheirTexts() throws Exception {
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        launch("", showing("Please check your network and try again...0.0%"));
        assertEquals("Please check your network and try again", ShadowToast.getTextOfLatestToast());

        TestSupport.reset();
        serve(CDN, "null");
        launch("", showing("version error...0.0%"));

        TestSupport.reset();
        // The test does not create this directory, so there is no resource list to serve.
        serve(new File("target/launch-flow-no-list"), "1.6.0");
        launch("", showing(server.checkUpdateFailed + "...0.0%"));
        // The list request is made three times before the failure text is shown.
        assertEquals(3, Collections.frequency(server.requests, "/mxsj/resource/default.res.json"));
    }

    @Test
    public void laterLaunchesLoadTheirRoundAndCollapseDuplicateRecords() throws Exception {
        serve(CDN, "1.6.0");
        // Round "1" loads only hero_1004 and map_2 and moves updateTime to "2".
        launch("1", STARTED);
        assertEquals(Arrays.asList("heros/hero_1004.png", "map/map_2.png"), downloaded());
        assertEquals("2", updateTime());

        TestSupport.reset();
        launch("2", STARTED);
        assertEquals(Arrays.asList("effect/eff_boss.png", "heros/hero_1003.png", "skill/skill_1002.png"), downloaded());
        assertEquals("3", updateTime());

        // later rounds load all that md5.txt does not record; its duplicate keys are collapsed, the last kept
        TestSupport.reset();
        File md5 = new File(TestSupport.PRELOAD_DIR, "h5.example/md5.txt");
        // map_1 is recorded twice, a stale hash first and the CDN's hash last; ui/common.json and
        // ui/common.png are recorded once.
        write(md5, "resource/map/map_1.png?v=old\r\n" + record("map/map_1.png") + record("ui/common.json")
                + record("ui/common.png"));
        new File(md5.getParentFile(), "resource").mkdir();
        // Round "3" downloads every file md5.txt does not record.
        launch("3", STARTED);
        List<String> rest = new ArrayList<>(FILES);
        rest.removeAll(Arrays.asList("map/map_1.png", "ui/common.json", "ui/common.png"));
        assertEquals(rest, downloaded());
        // Splitting on the key gives one more piece than there are occurrences, so 1 means exactly
        // one map_1 line is left.
        assertEquals(1, read(md5).split("resource/map/map_1.png").length - 1);
        assertTrue(read(md5).contains(record("map/map_1.png")));
    }

    @Test
    public void aDownloadBrokenOffIsRetriedIntoAWholeFileWithItsFullHashRecorded() throws Exception {
        File cdn = new File("target/launch-flow-retry-cdn");
        TestSupport.deleteTree(cdn);
        File hero = new File(cdn, "resource/heros/hero_1001.png");
        write(hero, "hero_1001 v0");
        serve(cdn, "1.6.0");
        // Reads the HTTP proxy port in effect after serve, then routes HTTP through the relay,
        // which forwards to that port.
        int standin = Integer.getInteger("http.proxyPort");
        relay = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
        new Thread(() -> relay(standin, hero)).start();

        launch("", STARTED);
        // The file holds the replaced content, not half of v0.
        assertEquals("hero_1001 v1", read(new File(CommonUtil.getTargetDir(), "resource/heros/hero_1001.png")));
        // the URL holds the old file's hash: the new one ("014ecc...") is recorded, all 32 digits
        assertTrue(read(new File(CommonUtil.getTargetDir(), "md5.txt"))
                .contains("resource/heros/hero_1001.png?v=" + GameServer.md5(hero) + "\r\n"));
    }

    /** Passes requests on to the stand-in; the file's first answer breaks off mid-body as the CDN replaces it. */
    private void relay(int standin, File replaced) {
        // Only the first matching request is broken off; later ones, including the retry, get the
        // whole body.
        boolean broken = false;
        // Loops until tearDown closes the socket; accept then throws, the exception is swallowed
        // and the loop ends.
        while (!relay.isClosed()) {
            try (Socket s = relay.accept()) {
                Scanner in = new Scanner(s.getInputStream());
                // A proxied request line carries the absolute URL as its second token.
                String url = in.nextLine().split(" ")[1];
                // Skips header lines up to the blank line that ends them.
                while (!in.nextLine().isEmpty()) { }
                // 127.0.0.1 is not proxied (the JVM's default http.nonProxyHosts)
                byte[] body = new URL("http", "127.0.0.1", standin, new URL(url).getFile()).openStream().readAllBytes();
                OutputStream out = s.getOutputStream();
                if (!broken && url.contains(replaced.getName())) {
                    broken = true;
                    // Declares one chunk the size of the whole body and writes half of it. It then
                    // rewrites the CDN file to v1 before the socket closes, so the client sees a
                    // truncated body and the next fetch gets the new file.
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(body.length) + "\r\n").getBytes(ISO_8859_1));
                    out.write(body, 0, body.length / 2);
                    write(replaced, "hero_1001 v1");
                } else {
                    // Every other answer is complete, with Content-Length and Connection: close.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(ISO_8859_1));
                    out.write(body);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void serve(File cdn, String version) throws IOException {
        // Stops any running server before starting one for the new directory and version.
        if (server != null) server.stop();
        server = new GameServer(cdn, version);
        server.start();
    }

    /** A new process's launch with the saved round. */
    private LaunchActivity launch(String updateTime, Predicate<Activity> until) throws InterruptedException {
        // Stores the round the launch reads, then empties the started-activity queue so an earlier
        // launch's start cannot satisfy STARTED.
        SharedPreferencesUtils.setParam(app, "updateTime", updateTime);
        while (shadowOf(app).getNextStartedActivity() != null) { }
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Polls up to 15 s until the condition holds for this activity.
        TestSupport.runUntil("the launch", () -> until.test(a), 15000);
        return a;
    }

    private static Predicate<Activity> showing(String text) {
        return a -> text.equals(text(a));
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.textView)).getText().toString();
    }

    private String updateTime() {
        return (String) SharedPreferencesUtils.getParam(app, "updateTime", "x");
    }

    private static List<String> downloaded() {
        List<String> out = new ArrayList<>();
        // getTargetDir() is joined by string concatenation here, so it is expected to end with a
        // separator.
        for (String f : FILES) if (new File(CommonUtil.getTargetDir() + "resource/" + f).exists()) out.add(f);
        return out;
    }

    private static String record(String f) throws Exception {
        return "resource/" + f + "?v=" + GameServer.md5(new File(CDN, "resource/" + f)) + "\r\n";
    }

    private static String read(File f) throws IOException {
        // ISO-8859-1 maps bytes one to one, so text written by write reads back exactly.
        return new String(Files.readAllBytes(f.toPath()), ISO_8859_1);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(ISO_8859_1));
    }
}
