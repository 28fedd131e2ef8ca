package com.callavia.android.user;

import com.callavia.android.db.Prefs;

/**
 * The signed-in user. Signing in saves the auth token; it is not part of this code.
 */
public class UserProfile {

    public static String getAuthToken() {
        return Prefs.getAuthToken();
    }

    public static boolean isLoggedIn() {
        String authToken = getAuthToken();
        return authToken != null && !authToken.isEmpty();
    }
}
