/*
 * Robolectric tests of reading and composing mail against a local GreenMail server. setUp starts
 * the server and creates an account tied to it, and tearDown stops the server before draining
 * TestEnv. The reading test saves two messages in an Inbox and opens the detail activity at the
 * newer one. It checks the subject, sender, star and body link, follows the sender link into the
 * composer, opens the move screen and pages to the older message. The compose tests check that an
 * empty recipient is refused, and that picked contacts are appended to the To field before a send
 * reaches GreenMail.
 */
package com.zenlefen.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.util.GreenMail;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.TestEnv;
import com.melbetra.seedmail.activity.MailContactsSectionActivity;
import com.melbetra.seedmail.activity.MailDetailActivity2;
import com.melbetra.seedmail.activity.MoveToActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReadComposeTest {
    /**
     * Started before each test and stopped after it; the account made in setUp sends and receives
     * through this server.
     */
    private GreenMail mGreenMail;
    private Context mContext;
    private Account mAccount;

    @Before
    public void setUp() {
        mGreenMail = TestEnv.startGreenMail();
        mContext = RuntimeEnvironment.getApplication();
        mAccount = TestEnv.createAccount(mContext, mGreenMail);
    }

    @After
    public void tearDown() throws Exception {
        mGreenMail.stop();
        TestEnv.drain();
    }

    /**
     * Builds a message in the given mailbox of the test account, addressed to TestEnv.EMAIL, and
     * saves it through the provider. It returns the row id that save assigned. favorite is stored
     * as the star flag: the reading test passes 1 to expect a visible star and 0 to expect a
     * hidden one.
     */
    private long saveMail(long mailboxId, String from, String subject, String body, long time, int favorite) {
        EmailContent.Message m = new EmailContent.Message();
        m.mMailboxKey = mailboxId;
        m.mAccountKey = mAccount.mId;
        m.mFrom = from;
        m.mTo = TestEnv.EMAIL;
        m.mSubject = subject;
        m.mText = body;
        m.mTimeStamp = time;
        m.mFlagFavorite = favorite;
        m.save(mContext);
        return m.mId;
    }

    /**
     * Runs pending main-looper tasks first so the pager's fragment transaction and visibility
     * hints are applied. It then returns the view of the fragment whose user-visible hint is set,
     * which the pager adapter sets only on the primary page, or null if no fragment has it.
     */
    private static View currentPage(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * actionCompose only starts an intent from the given activity. The test takes that intent from
     * Robolectric's started-activity queue and builds the composer from it, so the composer sees
     * exactly the extras actionCompose put in.
     */
    private MessageCompose2 compose(Activity from, String to) {
        MessageCompose2.actionCompose(from, mAccount.mId, to);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(MessageCompose2.class, intent).setup().get();
    }

    @Test
    public void readPagesAndOpensComposerAndMove() throws Exception {
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = mAccount.mId;
        inbox.save(mContext);
        // Timestamp 2000 against 1000 for the second message, and starred. The test expects this
        // one on the opened page and the older one at page 1.
        long first = saveMail(inbox.mId, "Ann Lee <ann@example.com>", "Hello", "See http://example.com", 2000, 1);
        saveMail(inbox.mId, "bob@example.com", "Second", "Body two", 1000, 0);
        ActivityController<MailDetailActivity2> controller = Robolectric.buildActivity(MailDetailActivity2.class,
                MailDetailActivity2.createMailDetailActivityFromNotification(mContext, mAccount.mId, inbox.mId, first));
        final MailDetailActivity2 activity = controller.setup().get();
        // Waits until the detail activity has set its pager adapter before any page is read.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.mViewPager.getAdapter() != null;
            }
        });
        View page = currentPage(activity);
        assertEquals("Hello", text(page, R.id.message_subject));
        assertEquals("Ann Lee <ann@example.com>", text(page, R.id.message_from));
        assertEquals(View.VISIBLE, page.findViewById(R.id.message_star).getVisibility());
        TextView body = (TextView) page.findViewById(R.id.message_body);
        assertEquals("http://example.com", ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].getURL());

        TextView from = (TextView) page.findViewById(R.id.message_from);
        ((Spanned) from.getText()).getSpans(0, from.length(), URLSpan.class)[0].onClick(from);
        Intent composer = shadowOf(activity).getNextStartedActivity();
        MessageCompose2 compose = Robolectric.buildActivity(MessageCompose2.class, composer).setup().get();
        assertEquals("Ann Lee<ann@example.com>", text(compose.getWindow().getDecorView(), R.id.compose_to));

        // The move menu item must start MoveToActivity; the started intent is popped from the
        // queue here.
        shadowOf(activity).clickMenuItem(R.id.message_move);
        assertEquals(MoveToActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Switching pages moves the visible hint to page 1, whose message was saved with favorite
        // 0, so its star is gone.
        activity.mViewPager.setCurrentItem(1);
        page = currentPage(activity);
        assertEquals("Second", text(page, R.id.message_subject));
        assertEquals(View.GONE, page.findViewById(R.id.message_star).getVisibility());
        // Running the full pause, stop and destroy sequence must take the activity out of the
        // static mActivityList.
        controller.pause().stop().destroy();
        assertFalse(MailDetailActivity2.mActivityList.contains(activity));
    }

    @Test
    public void emptyToIsRefused() {
        // An empty To must put an error on the field and keep the composer open. findMailboxOfType
        // returning -1 shows that no Outbox was created for the account.
        MessageCompose2 compose = compose(Robolectric.setupActivity(Activity.class), "");
        shadowOf(compose).clickMenuItem(R.id.compose_send);
        assertNotNull(((EditText) compose.findViewById(R.id.compose_to)).getError());
        assertFalse(compose.isFinishing());
        assertEquals(-1, Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_OUTBOX));
    }

    @Test
    public void pickedContactsAreAddedAndSendDelivers() throws Exception {
        MessageCompose2 compose = compose(Robolectric.setupActivity(Activity.class), "Ann Lee<ann@example.com>");
        // The add-contacts button starts the contact picker for a result. The test answers with a
        // "contacts" string list instead of running the picker.
        compose.findViewById(R.id.compose_add_contacts).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(MailContactsSectionActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("contacts",
                new ArrayList<String>(Arrays.asList("Bo Li<bo@example.com>"))));
        EditText to = (EditText) compose.findViewById(R.id.compose_to);
        // The picked contact is appended after the existing recipient, with ", " between them.
        assertEquals("Ann Lee<ann@example.com>, Bo Li<bo@example.com>", to.getText().toString());
        ((EditText) compose.findViewById(R.id.compose_subject)).setText("Hi");
        ((EditText) compose.findViewById(R.id.compose_body)).setText("Text");
        shadowOf(compose).clickMenuItem(R.id.compose_send);
        // GreenMail stores one received message per recipient, so two messages means both Ann and
        // Bo were delivered.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mGreenMail.getReceivedMessages().length == 2;
            }
        });
        assertEquals("Hi", mGreenMail.getReceivedMessages()[0].getSubject());
    }
}
