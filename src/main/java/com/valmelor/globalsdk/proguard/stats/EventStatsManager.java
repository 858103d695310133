/*
 * Offers one shared EventStats entry point that forwards every call to a fixed
 * AppsFlyerEventStats. Callers use getInstance rather than the implementation directly.
 */
package com.valmelor.globalsdk.proguard.stats;

import android.content.Context;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.internal.stats.EventStats;

public class EventStatsManager implements EventStats {

    /**
     * Created lazily on the first getInstance call; there is no locking around the null check.
     */
    public static EventStatsManager instance;
    /**
     * 实际的实现
     */
    public final EventStats impl = new AppsFlyerEventStats();

    public static EventStatsManager getInstance() {
        if (instance == null)
            instance = new EventStatsManager();
        return instance;
    }

    @Override
    public void initialize(@NonNull Context context) {
        impl.initialize(context);
    }

    @Override
    public void onLevelAchieved(int level) {
        impl.onLevelAchieved(level);
    }

    @Override
    public void onLogged(@NonNull UserToken userToken) {
        impl.onLogged(userToken);
    }

    @Override
    public void onPurchased(int amount, String extra) {
        impl.onPurchased(amount, extra);
    }

    @Override
    public void onRegister() {
        impl.onRegister();
    }
}
