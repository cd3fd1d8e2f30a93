package com.zenlefen.email.activity.setup;

import android.app.Activity;

/**
 * Base of the account setup screens.
 */
public abstract class AccountSetupActivity extends Activity {
}
