/*
 * Declares analytics hooks: initialization with a Context, plus reports of login with a UserToken,
 * registration, level reached and a purchase's amount and currency.
 */
package com.valmelor.globalsdk.internal.stats;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.valmelor.globalsdk.UserToken;

@Keep
public interface EventStats {
    void initialize(@NonNull Context application);
    void onLogged(@NonNull UserToken token);
    void onRegister();
    void onLevelAchieved(int level);
    void onPurchased(int amount, String currency);
}
