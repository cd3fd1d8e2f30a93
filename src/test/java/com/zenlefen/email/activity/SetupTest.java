/*
 * Robolectric tests of first run and account setup against a local GreenMail server, with no
 * account created beforehand. The first test taps the welcome page's add button and checks that
 * this clears the isFirstRun flag in the SeedMailConfig preferences. It also checks that the tap
 * moves on to Welcome, that Welcome forwards to AccountSetupBasics2, and that a second launch has
 * no button. The setup tests fill the basics form through fill. They check that a server without a
 * port, or a wrong password, leaves no default account. They also check that correct details save
 * a default account and open the profile step, and that finishing that step, or later opening
 * Welcome, opens the account in MailActivity.
 */
package com.zenlefen.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.util.GreenMail;
import com.melbetra.seedmail.MailActivity;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.TestEnv;
import com.melbetra.seedmail.activity.WelcomeActivity;
import com.zenlefen.email.activity.setup.AccountSetupBasics2;
import com.zenlefen.email.activity.setup.AccountSetupProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private GreenMail mGreenMail;
    private Context mContext;

    @Before
    public void setUp() {
        mGreenMail = TestEnv.startGreenMail();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        mGreenMail.stop();
        TestEnv.drain();
    }

    /**
     * Pops the next started activity off the activity's queue, so each call consumes one. If
     * nothing was started, getComponent is called on null.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunShowsWelcomePageOnceAndLeadsToSetup() {
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View add = first.findViewById(R.id.weclome_add_account);
        // A down and then an up event at (1,1) make a tap through the view's touch handling.
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The default is true, so reading false proves the tap wrote the flag.
        assertFalse(mContext.getSharedPreferences("SeedMailConfig", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
        assertEquals(Welcome.class.getName(), next(first));
        assertTrue(first.isFinishing());

        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(AccountSetupBasics2.class.getName(), next(welcome));

        // With isFirstRun now false, the welcome page shows no add button and forwards straight to
        // Welcome.
        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(second.findViewById(R.id.weclome_add_account));
        assertEquals(Welcome.class.getName(), next(second));
    }

    /**
     * Fills the form with TestEnv.EMAIL, the given password, the given incoming server and
     * GreenMail's SMTP port as the outgoing server, then presses next. The activity is returned so
     * the caller can inspect the errors or the started intent that follow from that click.
     */
    private AccountSetupBasics2 fill(String password, String incoming) {
        AccountSetupBasics2 a = Robolectric.buildActivity(AccountSetupBasics2.class).setup().get();
        ((EditText) a.findViewById(R.id.account_email)).setText(TestEnv.EMAIL);
        ((EditText) a.findViewById(R.id.account_password)).setText(password);
        ((EditText) a.findViewById(R.id.account_incoming)).setText(incoming);
        ((EditText) a.findViewById(R.id.account_outgoing)).setText("localhost:" + mGreenMail.getSmtp().getPort());
        a.findViewById(R.id.account_next).performClick();
        return a;
    }

    @Test
    public void setupRefusesMalformedServerAndWrongPassword() throws Exception {
        String imap = "localhost:" + mGreenMail.getImap().getPort();
        // "localhost" has no port, so the incoming field must get an error and the next button
        // must stay enabled.
        AccountSetupBasics2 a = fill(TestEnv.PASSWORD, "localhost");
        assertNotNull(((EditText) a.findViewById(R.id.account_incoming)).getError());
        assertTrue(a.findViewById(R.id.account_next).isEnabled());

        // A reachable IMAP port with the wrong password: the test waits for a toast, then expects
        // no default account (-1) and a form that is still open.
        a = fill("wrong", imap);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(-1, Account.getDefaultAccountId(mContext));
        assertFalse(a.isFinishing());
    }

    @Test
    public void setupSavesAccountAndProfileDoneOpensMailActivity() throws Exception {
        final AccountSetupBasics2 a = fill(TestEnv.PASSWORD, "localhost:" + mGreenMail.getImap().getPort());
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountSetupProfile.class.getName(), profile.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The saved account must be the default. Its inbox is waited for because it appears only
        // after setup has moved on to the profile step.
        final long id = Account.getDefaultAccountId(mContext);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Mailbox.findMailboxOfType(mContext, id, Mailbox.TYPE_INBOX) != -1;
            }
        });
        Account account = Account.restoreAccountWithId(mContext, id);
        assertEquals(1, account.mIsDefault);
        // No name was typed, yet the saved sender name is expected to be "user".
        assertEquals("user", account.mSenderName);

        final AccountSetupProfile p = Robolectric.buildActivity(AccountSetupProfile.class, profile).setup().get();
        p.findViewById(R.id.profile_done).performClick();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(p).peekNextStartedActivity() != null;
            }
        });
        // The intents are compared by their URI forms, because Intent itself has no value
        // equality.
        String expected = MailActivity.createOpenAccountIntent(mContext, id).toUri(0);
        assertEquals(expected, shadowOf(p).getNextStartedActivity().toUri(0));

        // Once a default account exists, Welcome skips setup and opens that account directly.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(expected, shadowOf(welcome).getNextStartedActivity().toUri(0));
    }
}
