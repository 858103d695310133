// Stand-in for the Egret native runtime's EgretNativeAndroid (the engine/renderer, not served).
// It runs no game: it keeps the config and the URL, makes the root view, keeps the interfaces the
// host registers so the game's side (the start and tests, via callFromJS) can call them, and records
// and logs what the host sends to JS.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EgretNativeAndroid {

    /** The newest instance (set in the constructor), so the start and tests can reach it. */
    public static volatile EgretNativeAndroid last;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    /** One message sent to JS. */
    public static final class JsCall {
        public final String name;
        public final String message;

        JsCall(String name, String message) {
            this.name = name;
            this.message = message;
        }

        @Override
        public String toString() {
            return name + ": " + message;
        }
    }

    public final Config config = new Config();

    /** Everything the host sent to JS through callExternalInterface, oldest first. */
    public final List<JsCall> sentToJS = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();
    private volatile String url;
    private FrameLayout rootFrameLayout;
    private volatile boolean paused;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        last = this;
    }

    /** Whether the device offers OpenGL ES 2.0, from its configuration. */
    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        this.url = url;
        rootFrameLayout = new FrameLayout(context);
        return true;
    }

    public String getUrl() {
        return url;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** The game's side: JS calls the native function registered under name. Unregistered names are dropped. */
    public void callFromJS(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface != null) {
            nativeInterface.callback(message);
        }
    }

    /** The host calls the JS function name with message. */
    public void callExternalInterface(String name, String message) {
        sentToJS.add(new JsCall(name, message));
        System.out.println("[egret] -> JS " + name + ": " + message);
    }

    /**
     * Only sets a flag that isPaused reports, so nothing is paused here, unlike the Egret runtime,
     * whose pause halts its game loop and rendering until resume.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void exitGame() {
        // No game runs here, so there is nothing to end.
    }

    public boolean isPaused() {
        return paused;
    }
}
