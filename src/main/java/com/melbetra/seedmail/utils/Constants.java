package com.melbetra.seedmail.utils;

import android.net.Uri;

/** The profile server's URLs, from the base URL in the system property seedmail.server. */
public class Constants {

    private static String url(String path, String email) {
        return System.getProperty("seedmail.server", "http://localhost:8087") + path + "?email=" + Uri.encode(email);
    }

    /** GET gives the profile as JSON; POST stores it. */
    public static String getUserInfoUrl2(String email) {
        return url("/userinfo", email);
    }

    public static String getUpdateIconUrl(String email) {
        return url("/icon", email);
    }

    public static String getUserIconUrl(String email) {
        return url("/icon", email);
    }
}
