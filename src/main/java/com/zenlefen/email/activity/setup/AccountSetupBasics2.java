/*
 * Collects an email address, a password and IMAP and SMTP host:port pairs, and checks their form.
 * It then tests the IMAP login off the main thread with JavaMail, and a good login saves the
 * account in the background, marked default when no default exists yet. Back on the main thread it
 * starts the mailbox list refresh, stores the account in SetupData and as the last used account,
 * and opens the profile screen. A failed login re-enables Next and shows the error. The static
 * helpers later open the mail screen for the finished account.
 */
package com.zenlefen.email.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.melbetra.seedmail.MailActivity;
import com.melbetra.seedmail.R;
import com.zenlefen.email.Preferences;
import com.zenlefen.email.RefreshManager;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Account setup: email, password and the IMAP and SMTP servers. The IMAP login is checked before
 * the account is saved; then the profile page follows.
 */
public class AccountSetupBasics2 extends AccountSetupActivity {
    /**
     * Host is any run without colon or whitespace, and port is one to five digits. The whole field
     * must match, so split(':') later yields exactly two parts. Example: "h:993" gives host "h"
     * and port 993. Any value up to 99999 passes this pattern.
     */
    private static final String HOST_PORT = "[^:\\s]+:\\d{1,5}";

    /**
     * Tracks the check task so that cancelPreviousAndExecuteParallel can cancel an earlier one
     * still running.
     */
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mIncomingView;
    private EditText mOutgoingView;
    private Button mNextButton;

    /** Opens the mail screen for the new account. */
    public static void actionAccountCreateFinished(Activity fromActivity, long accountId) {
        fromActivity.startActivity(MailActivity.createOpenAccountIntent(fromActivity, accountId));
    }

    public static void actionAccountCreateFinishedAccountFlow(Activity fromActivity) {
        // Depends on SetupData already holding the account, which onSuccess sets before the
        // profile screen opens.
        actionAccountCreateFinished(fromActivity, SetupData.getAccount().mId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_basics);
        mEmailView = (EditText) findViewById(R.id.account_email);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mIncomingView = (EditText) findViewById(R.id.account_incoming);
        mOutgoingView = (EditText) findViewById(R.id.account_outgoing);
        mNextButton = (Button) findViewById(R.id.account_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNext();
            }
        });
    }

    /** Marks the field and returns false when its text does not match. */
    private boolean isValid(EditText field, String regex) {
        // The trimmed text must match the whole regex, because String.matches anchors at both
        // ends.
        if (field.getText().toString().trim().matches(regex)) {
            return true;
        }
        field.setError(getString(R.string.account_setup_basics_invalid));
        return false;
    }

    private void onNext() {
        // The || chain stops at the first bad field, so each tap marks only that one field with an
        // error.
        if (!isValid(mEmailView, "[^@\\s]+@[^@\\s]+") || !isValid(mPasswordView, ".+")
                || !isValid(mIncomingView, HOST_PORT) || !isValid(mOutgoingView, HOST_PORT)) {
            return;
        }
        final Account account = new Account();
        account.mEmailAddress = mEmailView.getText().toString().trim();
        account.mDisplayName = account.mEmailAddress;
        // The email pattern guarantees exactly one '@' with text on both sides, so indexOf never
        // returns -1 here. The sender name is therefore the part before '@'.
        account.mSenderName = account.mEmailAddress.substring(0, account.mEmailAddress.indexOf('@'));
        // The password is stored untrimmed, although its check ran on the trimmed text.
        account.mPassword = mPasswordView.getText().toString();
        String[] incoming = mIncomingView.getText().toString().trim().split(":");
        account.mImapHost = incoming[0];
        account.mImapPort = Integer.parseInt(incoming[1]);
        String[] outgoing = mOutgoingView.getText().toString().trim().split(":");
        account.mSmtpHost = outgoing[0];
        account.mSmtpPort = Integer.parseInt(outgoing[1]);
        account.mProtocol = Account.PROTOCOL_IMAP;
        // Disabled until the check ends, so a second tap cannot save the account twice.
        mNextButton.setEnabled(false);
        new EmailAsyncTask<Void, Void, String>(mTaskTracker) {
            /** Returns the login error, or null once the account is saved. */
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // A fresh Session with empty properties is used only to test the credentials.
                    // close is reached only when connect succeeds.
                    Store store = Session.getInstance(new Properties()).getStore("imap");
                    store.connect(account.mImapHost, account.mImapPort, account.mEmailAddress,
                            account.mPassword);
                    store.close();
                } catch (MessagingException e) {
                    // String.valueOf turns a null exception message into the text "null", which
                    // keeps a null return free to mean success.
                    return String.valueOf(e.getMessage());
                }
                // This runs only after the login succeeds, so a failed check never saves an
                // account. When no default account exists yet, the new one becomes the default.
                account.mIsDefault = Account.getDefaultAccountId(AccountSetupBasics2.this) == -1 ? 1 : 0;
                account.save(AccountSetupBasics2.this);
                return null;
            }

            @Override
            protected void onSuccess(String error) {
                if (error != null) {
                    mNextButton.setEnabled(true);
                    Toast.makeText(AccountSetupBasics2.this,
                            getString(R.string.account_setup_basics_login_failed, error),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // account.mId is assigned by the background save, which is why these steps wait
                // for onSuccess.
                RefreshManager.getInstance(AccountSetupBasics2.this).refreshMailboxList(account.mId);
                SetupData.setAccount(account);
                SetupData.setFlowMode(0);
                Preferences.getPreferences(AccountSetupBasics2.this).setLastUsedAccountId(account.mId);
                AccountSetupProfile.actionAccountSetupProfile(AccountSetupBasics2.this, account.mId,
                        account.mEmailAddress, AccountSetupProfile.FROM_ADD_ACCOUNT);
                // finish takes this screen off the back stack, so Back from the profile page does
                // not return here.
                finish();
            }
        }.cancelPreviousAndExecuteParallel();
    }
}
