/*
 * Syncs an IMAP account against a GreenMail server on loopback and checks that the local content
 * store follows it. setUp starts GreenMail, saves the account and opens a second IMAP connection
 * to shape server state. It also registers a listener that counts refreshes reaching progress 100
 * and keeps the last error. refresh() relies on that counter to block until each sync ends. The
 * tests cover flags and deletions, a bad password, moving mail and sending the outbox, and
 * new-mail notifications.
 */
package com.zenlefen.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.util.GreenMail;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.TestEnv;
import com.melbetra.seedmail.activity.MailDetailActivity2;
import com.melbetra.seedmail.activity.MoveToActivity;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private GreenMail mGreenMail;
    private Context mContext;
    private Account mAccount;
    /**
     * A direct IMAP session used only to change server state behind the app.
     */
    private Store mServer;
    private RefreshManager mRefresh;
    /**
     * Counts refresh callbacks that reach progress 100; refresh() compares it with its value
     * before the call.
     */
    private int mDone;
    /**
     * Last message from onMessagingError; null until a sync reports an error.
     */
    private String mError;

    @Before
    public void setUp() throws Exception {
        mGreenMail = TestEnv.startGreenMail();
        mContext = RuntimeEnvironment.getApplication();
        mAccount = TestEnv.createAccount(mContext, mGreenMail);
        mServer = mGreenMail.getImap().createStore();
        mServer.connect(TestEnv.EMAIL, TestEnv.PASSWORD);
        // After the folder list syncs, box(Mailbox.TYPE_MAIL) resolves to this Work folder, which
        // the tests read as the user folder.
        mServer.getFolder("Work").create(Folder.HOLDS_MESSAGES);
        mServer.getFolder("Sent").create(Folder.HOLDS_MESSAGES);
        mRefresh = RefreshManager.getInstance(mContext);
        mRefresh.registerListener(new RefreshManager.Listener() {
            public void onRefreshStatusChanged(long accountId, long mailboxId) {
            }

            public void onMessagingError(long accountId, long mailboxId, String message) {
                mError = message;
            }

            public void onRefreshStatusChanged(long accountId, long mailboxId, int progress) {
                // Only progress 100 counts, so intermediate progress updates never end a wait
                // early.
                mDone += progress == 100 ? 1 : 0;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
        mGreenMail.stop();
        TestEnv.drain();
    }

    /** Syncs the folder list (mailboxId -1) or a mailbox, and waits for the end. */
    private void refresh(long mailboxId) throws Exception {
        final int before = mDone;
        // A negative id syncs the folder list, requested for the combined view id, rather than one
        // mailbox.
        if (mailboxId < 0) {
            mRefresh.refreshMailboxList(Account.ACCOUNT_ID_COMBINED_VIEW);
        } else {
            mRefresh.refreshMessageList(mAccount.mId, mailboxId, true);
        }
        // The wait ends on the first completion counted after the call; otherwise TestEnv.waitFor
        // fails after 20 seconds.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mDone > before;
            }
        });
    }

    private Folder serverFolder(String name) throws Exception {
        Folder folder = mServer.getFolder(name);
        // Opened read-write so the flags and deletions set by the tests reach the server.
        folder.open(Folder.READ_WRITE);
        return folder;
    }

    private long box(int type) {
        return Mailbox.findMailboxOfType(mContext, mAccount.mId, type);
    }

    /** The mailbox's mails as "subject|sender|read|favorite", oldest first. */
    private String mails(long mailboxId) {
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"subject", "displayName", "flagRead", "flagFavorite"}, "mailboxKey=?",
                new String[] {String.valueOf(mailboxId)}, "timeStamp");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + ";");
        }
        c.close();
        return sb.toString();
    }

    private void waitForMailbox(final long messageId, final long mailboxId) throws Exception {
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the stored mailboxKey, which changes once the app has applied the move or
                // the send locally.
                return EmailContent.Message.restoreMessageWithId(mContext, messageId).mMailboxKey == mailboxId;
            }
        });
    }

    @Test
    public void refreshFollowsTheServer() throws Exception {
        // Message 1 has a display name and a body with doubled spaces and blank lines. Message 2
        // is flagged on the server below and must show as favorite.
        TestEnv.deliver(mGreenMail, "Ann Lee <ann@example.com>", "Hello", "Hi  there\n\nAnn", 1000000);
        TestEnv.deliver(mGreenMail, "bob@example.com", "Second", "two", 2000000);
        Folder inbox = serverFolder("INBOX");
        inbox.getMessage(2).setFlag(Flags.Flag.FLAGGED, true);
        // A copy in Work is marked seen there, so the same mail is read in Work but unread in the
        // inbox.
        inbox.copyMessages(new jakarta.mail.Message[] {inbox.getMessage(1)}, mServer.getFolder("Work"));
        serverFolder("Work").getMessage(1).setFlag(Flags.Flag.SEEN, true);

        refresh(-1);
        long work = box(Mailbox.TYPE_MAIL);
        // The folder sync must also produce an outbox and a sent mailbox, both with positive ids.
        assertTrue(box(Mailbox.TYPE_OUTBOX) > 0 && box(Mailbox.TYPE_SENT) > 0);
        refresh(box(Mailbox.TYPE_INBOX));
        refresh(work);
        assertEquals("Hello|Ann Lee|0|0;Second|bob@example.com|0|1;", mails(box(Mailbox.TYPE_INBOX)));
        assertEquals("Hello|Ann Lee|1|0;", mails(work));
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, new String[] {"snippet"},
                "mailboxKey=?", new String[] {String.valueOf(work)}, null);
        c.moveToFirst();
        // The snippet collapses runs of spaces and newlines into single spaces.
        assertEquals("Hi there Ann", c.getString(0));
        c.close();

        // read on the server, deleted there
        inbox.getMessage(1).setFlag(Flags.Flag.SEEN, true);
        inbox.getMessage(2).setFlag(Flags.Flag.DELETED, true);
        // close(true) expunges, so message 2 is gone from the server before the next sync.
        inbox.close(true);
        refresh(box(Mailbox.TYPE_INBOX));
        // The next inbox sync drops the deleted mail and picks up the read flag.
        assertEquals("Hello|Ann Lee|1|0;", mails(box(Mailbox.TYPE_INBOX)));
    }

    @Test
    public void wrongPasswordReportsAnError() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("password", "wrong");
        // Changes the stored password column directly, so the next login fails.
        mAccount.update(mContext, cv);
        refresh(-1);
        // The failed sync still ends with progress 100, which lets refresh() return, and it must
        // report a message.
        assertNotNull(mError);
    }

    @Test
    public void mailMovesAndOutboxIsSent() throws Exception {
        TestEnv.deliver(mGreenMail, "bob@example.com", "Move me", "body", 1000000);
        refresh(-1);
        refresh(box(Mailbox.TYPE_INBOX));
        long work = box(Mailbox.TYPE_MAIL);
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, new String[] {"_id"},
                null, null, null);
        c.moveToFirst();
        // Only one mail exists at this point, so the first row is the delivered one.
        long id = c.getLong(0);
        c.close();
        // Move lists only the other user folders; picking one moves the mail.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MoveToActivity.startMoveToActivity(from, mAccount.mId, new long[] {id});
        Field ids = MoveToActivity.class.getDeclaredField("mMessageIds");
        ids.setAccessible(true);
        ids.set(null, null); // as after the process was killed
        final ListView folders = (ListView) Robolectric.buildActivity(MoveToActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get().findViewById(R.id.moveto_list);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return folders.getCount() > 0;
            }
        });
        assertEquals(1, folders.getCount());
        folders.performItemClick(null, 0, 0);
        // The local move is checked first; the server counts then show the move was applied over
        // IMAP too.
        waitForMailbox(id, work);
        assertEquals(0, serverFolder("INBOX").getMessageCount());
        assertEquals(1, serverFolder("Work").getMessageCount());
        refresh(work);
        // A fresh sync of Work shows the moved mail once, unread.
        assertEquals("Move me|bob@example.com|0|0;", mails(work));

        EmailContent.Message m = new EmailContent.Message();
        m.mMailboxKey = box(Mailbox.TYPE_OUTBOX);
        m.mAccountKey = mAccount.mId;
        m.mTo = "Carl <carl@localhost>";
        m.mSubject = "Out";
        m.mText = "text";
        m.save(mContext);
        // Sending runs in the background; the wait below ends when the message's mailbox becomes
        // the sent mailbox.
        Controller.getInstance(mContext).sendPendingMessages(mAccount.mId);
        waitForMailbox(m.mId, box(Mailbox.TYPE_SENT));
        MimeMessage sent = mGreenMail.getReceivedMessagesForDomain("carl@localhost")[0];
        assertEquals("Out", sent.getSubject());
        // The From header is built from the account's sender name, User, and its address.
        assertEquals("User <user@localhost>", sent.getHeader("From")[0]);
    }

    @Test
    public void newInboxMailNotifiesUnlessSuspended() throws Exception {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationController notifier = NotificationController.getInstance(mContext);
        // Notifications are suspended for this account, so the first new mail must post nothing.
        notifier.suspendMessageNotification(true, mAccount.mId);
        TestEnv.deliver(mGreenMail, "bob@example.com", "Seen", "body", 1000000);
        refresh(-1);
        refresh(box(Mailbox.TYPE_INBOX));
        assertEquals(0, shadowOf(nm).size());

        notifier.suspendMessageNotification(false, mAccount.mId);
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, new String[] {"MAX(_id)"},
                null, null, null);
        c.moveToFirst();
        ContentValues cv = new ContentValues();
        // Sets lastSeenMessageKey to the highest stored id, so the refresh after resuming still
        // posts nothing for mail already synced.
        cv.put("lastSeenMessageKey", c.getLong(0));
        c.close();
        mAccount.update(mContext, cv);
        refresh(box(Mailbox.TYPE_INBOX));
        assertEquals(0, shadowOf(nm).size());
        TestEnv.deliver(mGreenMail, "bob@example.com", "New", "body", 2000000);
        refresh(box(Mailbox.TYPE_INBOX));
        // Mail newer than that key does notify, and the notification's content intent opens the
        // detail screen.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(MailDetailActivity2.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
