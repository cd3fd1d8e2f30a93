package com.flurry.android;

import android.content.Context;

/** Stands in for the Flurry analytics SDK, which is not served here: sessions are not recorded. */
public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
