/*
 * Pairs a user id with a session token; both are fixed at construction and returned as given, with
 * no null checks.
 */
package com.valmelor.globalsdk;

import androidx.annotation.Keep;

/**
 * The signed-in user: uid and session token.
 */
@Keep
public class UserToken {
    private final String uid;
    private final String token;

    public UserToken(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
