package com.valmelor.globalsdk.mxsj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import standin.GameServer;
import standin.SdkApiServer;

/**
 * The start (not a test: it asserts nothing; the test command excludes it). It runs the app under
 * Robolectric and does Android's part and no more: the device as a phone (OpenGL ES 2.0, the
 * manifest's permissions granted, its providers set up), the app's data kept between starts as a
 * device keeps it, LaunchActivity launched, the main looper idled while background threads work,
 * each activity the app starts started from its intent (FacebookActivity answered as Facebook would),
 * and the game's side played from a file of JS commands. It prints what the screen shows, each
 * toast, each activity started; the stand-ins print each message to JS and what the servers got.
 * Settings (system properties): see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.KeptDataApp.class)
public class StartApp {

    /**
     * The folder's absence marks a fresh install (see KeptDataApp); it holds the "data" and
     * "external" copies saved at the end of run().
     */
    static final File STATE = new File(System.getProperty("start.state", "target/start-state"));
    /** The log tags of the game's SDK receiver and of the SDK, printed as [log]. */
    static final Set<String> APP_TAGS = Set.of("MainActivity", "XKGlobalSDK", "GameSdkApiImpl");
    static final boolean SERVERS = Boolean.parseBoolean(System.getProperty("start.servers", "true"));
    static GameServer gameServer;
    static SdkApiServer sdkServer;

    /** The app's own App, with the data a device keeps across processes put back first. */
    public static class KeptDataApp extends App {
        @Override
        protected void attachBaseContext(Context base) {
            // Checked before anything is copied back, so the preloaded resources are deleted only
            // when no state was ever saved.
            if (!STATE.exists()) {
                // a fresh install: nothing kept, not even the preloaded resources
                TestSupport.deleteTree(new File("/data/data/" + base.getPackageName() + "/files/DGame"));
            }
            // The copy runs before super.attachBaseContext, so the app's own startup already sees
            // the kept files. It adds and overwrites but never deletes.
            copyTree(new File(STATE, "data"), base.getDataDir());
            copyTree(new File(STATE, "external"), base.getExternalFilesDir(null));
            super.attachBaseContext(base);
        }
    }

    /** Refuses System.exit, so the start sees the app end its process and still keeps the app's data. */
    static final SecurityManager NO_EXIT = new SecurityManager() {
        // Every other check passes; only exit is refused.
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // System.exit then throws on the calling thread instead of ending the JVM. Only an
            // exit on the start's own thread reaches the catch in run().
            throw new SecurityException("System.exit(" + status + ")");
        }
    };

    @BeforeClass
    public static void startServers() throws IOException {
        // Installed before the app is created, so an exit during startup is refused too.
        System.setSecurityManager(NO_EXIT);
        if (SERVERS) {
            sdkServer = new SdkApiServer(new File(System.getProperty("start.plugins", "stubs/plugin-updates")));
            sdkServer.start();
        }
    }

    @AfterClass
    public static void stopServers() {
        System.setSecurityManager(null);
        if (gameServer != null) gameServer.stop();
        if (sdkServer != null) sdkServer.stop();
    }

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    @Test
    public void run() throws Exception {
        if (SERVERS) {
            // in the app's sandbox, so that its TLS runs on the sandbox's security provider
            gameServer = new GameServer(new File(System.getProperty("start.cdn", "stubs/cdn")),
                    System.getProperty("start.version", "1.6.0"));
            gameServer.start();
        }
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version goes in the upper 16 bits: 0x20000 is 2 << 16, which is ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        shadowOf(app).grantPermissions(pkg.requestedPermissions);
        for (ProviderInfo provider : pkg.providers) {
            // Each provider class is loaded by name, so it must be on the test classpath.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
        }

        List<String> commands = new ArrayList<>();
        String commandsFile = System.getProperty("start.commands");
        if (commandsFile != null) commands.addAll(Files.readAllLines(new File(commandsFile).toPath()));
        // The default of 20 gives a run of now + 20000 ms of wall-clock time.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "20"));
        // Zero lets the first command go as soon as the game exists.
        long nextCommandAt = 0;
        int toasts = 0;
        int logs = 0;

        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        try {
            while (System.currentTimeMillis() < end) {
                // The sleep gives background threads real time. The looper is then advanced by the
                // same 50 ms, so its clock keeps pace with the wall clock and runs what those
                // threads posted.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // This walks a copy because running.remove below changes the list.
                for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
                    Activity a = c.get();
                    showScreen();
                    // Robolectric does not take a finished activity through the rest of its
                    // lifecycle, so the loop does it here, once, and then drops it.
                    if (a.isFinishing() && !a.isDestroyed()) {
                        System.out.println("[activity] finishing " + a.getClass().getSimpleName());
                        c.pause().stop().destroy();
                        running.remove(c);
                    }
                }
                // Only the latest toast's text is printed. Two toasts within one 50 ms step print
                // only the second.
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                }
                List<ShadowLog.LogItem> items = ShadowLog.getLogs();
                // logs keeps its place between passes, so each log item is printed once.
                for (; logs < items.size(); logs++) {
                    ShadowLog.LogItem item = items.get(logs);
                    if (APP_TAGS.contains(item.tag)) System.out.println("[log] " + item.tag + ": " + item.msg);
                }
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) start(next);
                // Commands wait until the game's EgretNativeAndroid exists and then go at most one
                // per 1.5 s. A command sent at t lets the next go at the first pass after t + 1500
                // ms.
                if (EgretNativeAndroid.last != null && !commands.isEmpty() && System.currentTimeMillis() > nextCommandAt) {
                    // An empty line is skipped by command() but still uses up a 1.5 s slot.
                    command(commands.remove(0).trim());
                    nextCommandAt = System.currentTimeMillis() + 1500;
                }
            }
        } catch (SecurityException exit) {
            System.out.println("[process] the app ended its process: " + exit.getMessage());
        }
        System.out.println("[prefs] " + app.getSharedPreferences("share_data", Context.MODE_PRIVATE).getAll());
        File preload = new File("/data/data/" + app.getPackageName() + "/files/DGame");
        System.out.println("[files] " + preload + (preload.exists() ? " holds " + Files.walk(preload.toPath()).filter(Files::isRegularFile).count() + " files" : " is absent"));
        // the kept data mirrors the app's: files the app deleted go too
        TestSupport.deleteTree(new File(STATE, "data"));
        TestSupport.deleteTree(new File(STATE, "external"));
        copyTree(app.getDataDir(), new File(STATE, "data"));
        copyTree(app.getExternalFilesDir(null), new File(STATE, "external"));
        System.out.println("[start] app data kept in " + STATE + " for the next start");
    }

    /**
     * Starts as null, so the first screen is always printed.
     */
    private String screen;

    /** Prints the launch screen's text and progress bar when they change. */
    private void showScreen() {
        for (ActivityController<? extends Activity> c : running) {
            Activity a = c.get();
            if (a instanceof LaunchActivity && !a.isDestroyed()) {
                TextView text = a.findViewById(R.id.textView);
                ProgressBar bar = a.findViewById(R.id.progressBar);
                // For example "Loading  [bar 30/100]"; a change in either the text or the bar
                // prints the line again.
                String now = text.getText() + "  [bar " + bar.getProgress() + "/" + bar.getMax() + "]";
                if (!now.equals(screen)) System.out.println("[screen] " + (screen = now));
            }
        }
    }

    /** A JSON line goes to the game's sendToNative; "@back" presses the back key; "@crash" throws. */
    private void command(String line) {
        if (line.isEmpty()) return;
        System.out.println("[js command] " + line);
        if (line.equals("@back")) {
            // The key goes to the activity started last among those still running.
            Activity top = running.get(running.size() - 1).get();
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (line.equals("@crash")) {
            // Thrown on its own thread, so the exception reaches the default uncaught-exception
            // handler rather than the start's loop.
            new Thread(() -> {
                throw new IllegalStateException("crash asked for by the start's commands");
            }).start();
        } else {
            EgretNativeAndroid.last.callFromJS("sendToNative", line);
        }
    }

    /** Starts an activity from its intent as Android would; FacebookActivity is answered as Facebook would. */
    private void start(Intent intent) throws Exception {
        // An intent with no component, such as a view of a link, is printed and not started.
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        System.out.println("[activity] start " + (name != null ? name : intent.getAction() + " " + intent.getData()));
        if (name == null) return;
        if (name.equals("com.facebook.FacebookActivity")) {
            Bundle result = new Bundle();
            result.putString("completionGesture", "post");
            // The time makes each post id unique.
            result.putString("postId", "post-" + System.currentTimeMillis());
            Intent data = new Intent(intent).putExtra("com.facebook.platform.protocol.RESULT_ARGS", result);
            // The result goes to the activity started last, which is taken to be the caller.
            // Passing the request intent unchanged lets Robolectric match it to its request code.
            Activity caller = running.get(running.size() - 1).get();
            shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, data);
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
        // The activity is added before create, so showScreen, @back and a Facebook result already
        // find it while onCreate runs.
        running.add(c);
        c.create();
        // This prints the screen onCreate set up, before start and resume change it.
        showScreen();
        c.start().postCreate(null).resume().visible();
        showScreen();
    }

    /**
     * A missing source, or one that is not a directory, copies nothing and creates no target.
     * Existing files are overwritten, extra ones are kept, and an IO failure is rethrown
     * unchecked.
     */
    static void copyTree(File from, File to) {
        File[] children = from.listFiles();
        if (children == null) return;
        to.mkdirs();
        for (File f : children) {
            try {
                if (f.isDirectory()) copyTree(f, new File(to, f.getName()));
                else Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
