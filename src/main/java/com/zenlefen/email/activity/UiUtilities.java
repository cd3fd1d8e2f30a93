/*
 * Reads layout choices from boolean resources, so each answer follows the device configuration
 * that the resource system selects at run time.
 */
package com.zenlefen.email.activity;

import android.content.Context;

import com.melbetra.seedmail.R;

public class UiUtilities {

    public static boolean useTwoPane(Context context) {
        return context.getResources().getBoolean(R.bool.use_two_pane);
    }

    public static boolean showTwoPaneSearchResults(Context context) {
        return context.getResources().getBoolean(R.bool.show_two_pane_search_result);
    }
}
