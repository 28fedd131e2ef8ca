package com.callavia.android.utilities;

public class Utility {

    private static final String BASE_URL = "https://news.example/";

    /**
     * The site's base URL without "https://", e.g. "news.example/".
     */
    public static String getBaseUrlWithoutPrefix() {
        return BASE_URL.substring("https://".length());
    }
}
