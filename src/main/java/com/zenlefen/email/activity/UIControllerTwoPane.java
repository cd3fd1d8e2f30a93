/*
 * Takes all behavior from UIControllerBase; the constructor only forwards the activity.
 */
package com.zenlefen.email.activity;

import android.app.Activity;

public class UIControllerTwoPane extends UIControllerBase {

    public UIControllerTwoPane(Activity activity) {
        super(activity);
    }
}
