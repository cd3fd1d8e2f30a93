/*
 * Tests MailActivity's drawer: the account list, the mailbox list for the chosen account, and the
 * mail list fragment shown in the content frame. Accounts point at port 1 on localhost so no mail
 * server answers. Every check waits for asynchronous loads, by idling the main looper or by
 * polling with TestEnv.waitFor, because the lists follow provider changes rather than being set
 * directly.
 */
package com.melbetra.seedmail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.fragment.MailListFragmentTest;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.zenlefen.email.activity.AccountSelectorAdapter;
import com.zenlefen.email.activity.MailboxFragmentAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private MailActivity mActivity;

    /** An account on no server, with an inbox holding one unread mail. */
    private Account account(String email) {
        Account a = new Account();
        a.mEmailAddress = a.mDisplayName = email;
        a.mSenderName = email.substring(0, 3);
        a.mImapHost = "127.0.0.1";
        a.mImapPort = 1;
        a.save(mContext);
        EmailContent.Message m = new EmailContent.Message();
        m.mSubject = "Hi";
        m.mFrom = "bob@example.com";
        m.mAccountKey = a.mId;
        // The inbox is created here as a side effect, before the mail that points at it is saved.
        m.mMailboxKey = mailbox(a, "INBOX", Mailbox.TYPE_INBOX).mId;
        m.save(mContext);
        return a;
    }

    private Mailbox mailbox(Account a, String name, int type) {
        Mailbox b = new Mailbox();
        b.mDisplayName = b.mServerId = name;
        b.mAccountKey = a.mId;
        b.mType = type;
        b.save(mContext);
        return b;
    }

    private void start(Account a) {
        mActivity = Robolectric.buildActivity(MailActivity.class,
                MailActivity.createOpenAccountIntent(mContext, a.mId)).setup().get();
    }

    private ListView list(int id) {
        return (ListView) mActivity.findViewById(id);
    }

    private MailboxFragmentAdapter mailboxes() {
        return (MailboxFragmentAdapter) list(R.id.lv_mailbox).getAdapter();
    }

    private AccountSelectorAdapter accounts() {
        return (AccountSelectorAdapter) list(R.id.lv_account).getAdapter();
    }

    /** Waits until the content frame shows the list of that mailbox. */
    private void waitForList(final long mailboxId) throws Exception {
        // Idling the main looper for a second first lets work posted with a delay on the main
        // thread run before the fragment is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = mActivity.getFragmentManager().findFragmentById(R.id.content_frame);
                // Checking the fragment's mailbox id means a list fragment still showing another
                // mailbox does not end the wait.
                return f instanceof MailListFragmentTest
                        && ((MailListFragmentTest) f).getViewContext().getMailboxId() == mailboxId;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.drain();
    }

    @Test
    public void oneAccountOpensInboxFirst() throws Exception {
        Account a = account("ann@example.com");
        Mailbox work = mailbox(a, "Work", Mailbox.TYPE_MAIL);
        mailbox(a, "Sent", Mailbox.TYPE_SENT);
        start(a);
        long inbox = Mailbox.findMailboxOfType(mContext, a.mId, Mailbox.TYPE_INBOX);
        waitForList(inbox);
        assertEquals("ann", ((TextView) mActivity.findViewById(R.id.people_info_displayname)).getText().toString());
        assertEquals("ann@example.com", ((TextView) mActivity.findViewById(R.id.people_info_email_address)).getText().toString());
        // With a single account the account list is hidden; it must show once a second account
        // exists, further down.
        assertEquals(View.GONE, list(R.id.lv_account).getVisibility());
        // The expected order is Inbox, Sent, Work even though Work was saved before Sent, so the
        // adapter's order is not insertion order; the inbox shows as Inbox, not its server name
        // INBOX.
        assertEquals(3, mailboxes().getCount());
        assertEquals("Inbox", mailboxes().getDisplayName(mContext, 0));
        assertEquals("Sent", mailboxes().getDisplayName(mContext, 1));
        assertEquals(work.mId, mailboxes().getId(2));

        // Position 2 is the Work mailbox, so clicking it must switch the content frame and the
        // action bar title.
        list(R.id.lv_mailbox).performItemClick(null, 2, 0);
        waitForList(work.mId);
        assertEquals("Work", mActivity.getActionBar().getTitle());

        account("bob@example.com");
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows: the combined-view row plus the two accounts.
                return list(R.id.lv_account).getVisibility() == View.VISIBLE && accounts().getCount() == 3;
            }
        });
    }

    @Test
    public void unifiedRowListsAllInboxes() throws Exception {
        Account a = account("ann@example.com");
        account("bob@example.com");
        start(a);
        waitForList(Mailbox.findMailboxOfType(mContext, a.mId, Mailbox.TYPE_INBOX));
        assertEquals(3, accounts().getCount());
        assertEquals(Account.ACCOUNT_ID_COMBINED_VIEW, accounts().getAccountId(0));
        assertEquals(a.mId, accounts().getAccountId(1));

        list(R.id.lv_account).performItemClick(null, 0, 0);
        waitForList(SeedMailContentProvider.MAILBOX_ALL_INBOXES);
        assertEquals(1, mailboxes().getCount());
        assertEquals("All inboxes", mailboxes().getDisplayName(mContext, 0));
        View row = mailboxes().getView(0, null, list(R.id.lv_mailbox));
        // Each account's inbox holds one mail, so the all-inboxes row shows 2 unread.
        assertEquals("2", ((TextView) row.findViewById(R.id.drawer_mailbox_unread)).getText().toString());

        Account cat = new Account(); // no mailboxes yet
        cat.mEmailAddress = "cat@example.com";
        cat.save(mContext);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return accounts().getCount() == 4;
            }
        });
        // Position 3 is the new account, after the combined row and the two earlier accounts;
        // selecting it must empty the mailbox list rather than keep the previous one.
        list(R.id.lv_account).performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mailboxes().getCount() == 0;
            }
        });
    }

    @Test
    public void deletingCurrentAccountFallsBackToUnifiedView() throws Exception {
        Account a = account("ann@example.com");
        account("bob@example.com");
        account("cat@example.com");
        start(a);
        waitForList(Mailbox.findMailboxOfType(mContext, a.mId, Mailbox.TYPE_INBOX));
        // Three accounts plus the combined row.
        assertEquals(4, accounts().getCount());

        // Deleting the open account through the resolver must move the activity to the combined
        // view with the all-inboxes list.
        mContext.getContentResolver().delete(ContentUris.withAppendedId(Account.CONTENT_URI, a.mId), null, null);
        waitForList(SeedMailContentProvider.MAILBOX_ALL_INBOXES);
        assertEquals(3, accounts().getCount());
        assertEquals(Account.ACCOUNT_ID_COMBINED_VIEW, mActivity.viewContext.mAccountId);
        assertEquals(SeedMailContentProvider.MAILBOX_ALL_INBOXES, mailboxes().getId(0));
    }
}
