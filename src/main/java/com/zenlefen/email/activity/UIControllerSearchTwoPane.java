/*
 * Uses UIControllerBase as is; only the activity is handed through.
 */
package com.zenlefen.email.activity;

import android.app.Activity;

public class UIControllerSearchTwoPane extends UIControllerBase {

    public UIControllerSearchTwoPane(Activity activity) {
        super(activity);
    }
}
