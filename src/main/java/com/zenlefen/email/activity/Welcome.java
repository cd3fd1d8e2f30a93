package com.zenlefen.email.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.emailcommon.provider.Account;
import com.melbetra.seedmail.MailActivity;
import com.zenlefen.email.Preferences;
import com.zenlefen.email.activity.setup.AccountSetupBasics2;

/**
 * Entry after the welcome page: account setup when there is no account, else the mail screen.
 */
public class Welcome extends Activity {

    public static void actionStart(Activity fromActivity) {
        fromActivity.startActivity(new Intent(fromActivity, Welcome.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long accountId = Preferences.getPreferences(this).getLastUsedAccountId();
        // -1 means none; the provider knows no negative ids.
        if (accountId == -1 || Account.restoreAccountWithId(this, accountId) == null) {
            accountId = Account.getDefaultAccountId(this);
        }
        if (accountId == -1) {
            startActivity(new Intent(this, AccountSetupBasics2.class));
        } else {
            startActivity(MailActivity.createOpenAccountIntent(this, accountId));
        }
        finish();
    }
}
