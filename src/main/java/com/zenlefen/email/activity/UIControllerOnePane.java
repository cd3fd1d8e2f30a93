/*
 * Uses UIControllerBase unchanged; the constructor only passes on the activity.
 */
package com.zenlefen.email.activity;

import android.app.Activity;

public class UIControllerOnePane extends UIControllerBase {

    public UIControllerOnePane(Activity activity) {
        super(activity);
    }
}
