/*
 * Shows the given text as a toast for the given duration.
 */
package com.melbetra.seedmail.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
