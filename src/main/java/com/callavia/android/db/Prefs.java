package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's saved settings, in one SharedPreferences file. init(Context) must run before any other
 * call.
 */
public class Prefs {

    private static final String UNSUBSCRIBE_TOPIC_TIME = "unsubscribe_topic_time_";
    private static final String FIREBASE_TOKEN = "firebase_token";
    // The section ids joined with commas, in the order the user chose them.
    private static final String FOR_YOU_SECTIONS = "for_you_sections";
    private static final String AUTH_TOKEN = "auth_token";

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * The time a topic outside the predefined ones was first reported as subscribed; 0 when unset.
     */
    public static void saveUnsubscribeTopicTime(String topicId, long time) {
        prefs.edit().putLong(UNSUBSCRIBE_TOPIC_TIME + topicId, time).apply();
    }

    public static long getUnsubscribeTopicTime(String topicId) {
        return prefs.getLong(UNSUBSCRIBE_TOPIC_TIME + topicId, 0);
    }

    public static void saveFirebaseToken(String token) {
        prefs.edit().putString(FIREBASE_TOKEN, token).apply();
    }

    public static String getFirebaseToken() {
        return prefs.getString(FIREBASE_TOKEN, "");
    }

    public static List<String> getForYouSections() {
        String sections = prefs.getString(FOR_YOU_SECTIONS, "");
        return sections.isEmpty() ? new ArrayList<>() : Arrays.asList(sections.split(","));
    }

    /**
     * The signed-in user's auth token; null when signed out.
     */
    public static String getAuthToken() {
        return prefs.getString(AUTH_TOKEN, null);
    }
}
