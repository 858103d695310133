// Stand-in for ThinkingAnalytics' ThinkingAnalyticsSDK (not served). It records every event it is
// given, with the super and dynamic super properties, the account id and timed-event durations, and
// logs it. It sends nothing.
package cn.thinkingdata.android;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThinkingAnalyticsSDK {

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_CRASH
    }

    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    /** One tracked event as it would have been sent. */
    public static final class Event {
        public final String name;
        public final JSONObject properties;
        public final Date time;
        public final String accountId;

        Event(String name, JSONObject properties, Date time, String accountId) {
            this.name = name;
            this.properties = properties;
            this.time = time;
            this.accountId = accountId;
        }
    }

    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    public final String appId;
    /** The tracked events, oldest first. */
    public final List<Event> events = new CopyOnWriteArrayList<>();

    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> timedEvents = new HashMap<>();
    private volatile DynamicSuperPropertiesTracker dynamicTracker;
    private volatile String accountId;

    private ThinkingAnalyticsSDK(String appId) {
        this.appId = appId;
    }

    /** One instance per app id. */
    public static ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        // The context and serverUrl are ignored here, while the real SDK reports to serverUrl; an
        // instance is found by appId alone, so a second call with another URL gets the first
        // instance.
        synchronized (instances) {
            ThinkingAnalyticsSDK sdk = instances.get(appId);
            if (sdk == null) {
                sdk = new ThinkingAnalyticsSDK(appId);
                instances.put(appId, sdk);
            }
            return sdk;
        }
    }

    /**
     * This only prints the types; the real SDK then records install, start, end and crash events
     * by itself, but here none of them ever reaches events.
     */
    public void enableAutoTrack(List<AutoTrackEventType> types) {
        System.out.println("[thinkingdata] auto track " + types);
    }

    public void track(String eventName) {
        track(eventName, null, null);
    }

    public void track(String eventName, JSONObject properties) {
        track(eventName, properties, null);
    }

    public void track(String eventName, JSONObject properties, Date time) {
        JSONObject all = new JSONObject();
        synchronized (this) {
            merge(all, superProperties);
        }
        DynamicSuperPropertiesTracker tracker = dynamicTracker;
        if (tracker != null) {
            merge(all, tracker.getDynamicSuperProperties());
        }
        merge(all, properties);
        Long start;
        synchronized (this) {
            start = timedEvents.remove(eventName);
        }
        if (start != null) {
            try {
                all.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Date when = time != null ? time : new Date();
        String account = accountId;
        events.add(new Event(eventName, all, when, account));
        System.out.println("[thinkingdata] track " + eventName + " " + all + " time=" + when + " account=" + account);
    }

    /** Starts timing eventName; its next track adds "#duration" in seconds. */
    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, SystemClock.elapsedRealtime());
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
        System.out.println("[thinkingdata] super properties " + superProperties);
    }

    public void setDynamicSuperPropertiesTracker(DynamicSuperPropertiesTracker tracker) {
        dynamicTracker = tracker;
    }

    public void login(String accountId) {
        this.accountId = accountId;
        System.out.println("[thinkingdata] login " + accountId);
    }

    public void logout() {
        accountId = null;
        System.out.println("[thinkingdata] logout");
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                into.put(key, from.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
