/*
 * Keeps the local mailbox and message tables in step with each account's IMAP server. A refresh
 * request marks the mailbox id as refreshing and queues a job on the single WORKER thread. The job
 * resolves the accounts, then syncs either their folder lists or the newest mails of one mailbox,
 * and reports to the main thread. There the refreshing mark is cleared and listeners are called.
 * Each mailbox's window of newest mails starts at PAGE and grows by PAGE with every load-more. An
 * inbox sync ends by asking NotificationController to announce new mail.
 */
package com.zenlefen.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

/** Syncs folders and mails from the IMAP servers; listeners hear of it on the main thread. */
public class RefreshManager {
    /**
     * The size of one page of mails: the starting sync window and the amount each load-more adds.
     */
    private static final int PAGE = 25;
    /**
     * Five minutes in milliseconds; a mailbox last synced longer ago than this counts as stale.
     */
    private static final long STALE_MS = 5 * 60 * 1000;
    /** The one thread for all mail server work, so syncs, sends and moves never overlap. */
    public static final Executor WORKER =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static RefreshManager sInstance;

    /**
     * Calls arrive on the main thread through report: onMessagingError once per failing account,
     * then both onRefreshStatusChanged forms, the second with progress 100, when the whole job
     * ends.
     */
    public interface Listener {
        void onRefreshStatusChanged(long accountId, long mailboxId);

        void onMessagingError(long accountId, long mailboxId, String message);

        void onRefreshStatusChanged(long accountId, long mailboxId, int progress);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Listener> mListeners = new HashSet<Listener>();
    /**
     * Mailbox ids with a job queued or running; -1 stands for a folder-list refresh.
     */
    private final Set<Long> mRefreshing = new HashSet<Long>();
    /** How many of the newest mails each mailbox syncs. */
    private final Map<Long, Integer> mSyncCount = new HashMap<Long, Integer>();

    private RefreshManager(Context context) {
        mContext = context;
    }

    public static synchronized RefreshManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new RefreshManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Connects to the account's IMAP server. */
    public static Store connect(Account account) throws MessagingException {
        Properties props = new Properties();
        // Connection timeout of 15 seconds and read timeout of 30 seconds, both in milliseconds.
        props.put("mail.imap.connectiontimeout", "15000");
        props.put("mail.imap.timeout", "30000");
        // reading a mail's body must not mark it read on the server
        props.put("mail.imap.peek", "true");
        Store store = Session.getInstance(props).getStore("imap");
        store.connect(account.mImapHost, account.mImapPort, account.mEmailAddress, account.mPassword);
        return store;
    }

    /** The account, or every account for the combined view id. */
    static List<Account> accounts(Context context, long accountId) {
        // The combined-view id selects every account; a null selection returns all rows.
        boolean all = accountId == Account.ACCOUNT_ID_COMBINED_VIEW;
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI, null, all ? null : "_id=?",
                all ? null : new String[] {String.valueOf(accountId)}, null);
        List<Account> result = new ArrayList<Account>();
        while (c.moveToNext()) {
            Account a = new Account();
            a.restore(c);
            result.add(a);
        }
        c.close();
        return result;
    }

    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isMessageListRefreshing(long mailboxId) {
        return mRefreshing.contains(mailboxId);
    }

    /** True when the mailbox was never synced or not for some minutes. */
    public boolean isMailboxStale(long mailboxId) {
        // Ids of zero and below, and mailboxes that cannot be found, never count as stale.
        // Example: synced 6 minutes ago gives 360000 ms, which is above 300000, so it is stale.
        Mailbox mailbox = mailboxId > 0 ? Mailbox.restoreMailboxWithId(mContext, mailboxId) : null;
        return mailbox != null && System.currentTimeMillis() - mailbox.mSyncTime > STALE_MS;
    }

    public void refreshMailboxList(long accountId) {
        // Mailbox id -1 with a null mailbox tells start to sync folder lists; -1 is also the key
        // marked in mRefreshing.
        start(accountId, -1, null, 0);
    }

    public void refreshMessageList(long accountId, long mailboxId, boolean userRequest) {
        // ids of 0 and below (e.g. the combined inbox) have nothing to sync
        Mailbox mailbox = mailboxId > 0 ? Mailbox.restoreMailboxWithId(mContext, mailboxId) : null;
        if (mailbox != null) {
            // The mailbox's own account is used rather than the accountId argument, so a request
            // made under the combined view syncs only the owning account.
            start(mailbox.mAccountKey, mailboxId, mailbox, syncCount(mailboxId));
        }
    }

    public void loadMoreMessages(long accountId, long mailboxId) {
        // Widens the window before syncing: 25 becomes 50 on the first call, then 75.
        mSyncCount.put(mailboxId, syncCount(mailboxId) + PAGE);
        refreshMessageList(accountId, mailboxId, true);
    }

    private int syncCount(long mailboxId) {
        // A mailbox never paged yet uses one page.
        return mSyncCount.containsKey(mailboxId) ? mSyncCount.get(mailboxId) : PAGE;
    }

    /** Syncs the folder list of the accounts when mailbox is null, else the mailbox's newest mails. */
    private void start(final long accountId, final long mailboxId, final Mailbox mailbox, final int count) {
        // Marked before queuing, so isMessageListRefreshing is true at once, even while an earlier
        // job still holds the worker.
        mRefreshing.add(mailboxId);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // Each account is tried on its own; one account's failure is reported and the loop
                // goes on to the next.
                for (Account account : accounts(mContext, accountId)) {
                    try {
                        if (mailbox == null) {
                            syncFolders(account);
                        } else if (mailbox.mServerId != null) {
                            // the local Outbox has nothing on the server
                            syncMessages(account, mailbox, count);
                        }
                    } catch (Exception e) {
                        report(account.mId, mailboxId, e);
                    }
                }
                // One final report per job, under the requested id, is what clears the refreshing
                // mark.
                report(accountId, mailboxId, null);
            }
        });
    }

    /** Tells the listeners of an error, or that the refresh ended when error is null. */
    private void report(final long accountId, final long mailboxId, final Exception error) {
        // Listeners and mRefreshing are touched only from the main thread here, whatever thread
        // calls report.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    // Error reports leave the mark set; only the final report of the job clears
                    // it.
                    mRefreshing.remove(mailboxId);
                }
                for (Listener l : mListeners) {
                    if (error != null) {
                        l.onMessagingError(accountId, mailboxId, error.getMessage());
                    } else {
                        l.onRefreshStatusChanged(accountId, mailboxId);
                        l.onRefreshStatusChanged(accountId, mailboxId, 100);
                    }
                }
            }
        });
    }

    /** The serverId to _id map of the rows of that account or mailbox that have a serverId. */
    private Map<String, Long> serverIds(Uri uri, String key, long value) {
        Map<String, Long> map = new HashMap<String, Long>();
        Cursor c = mContext.getContentResolver().query(uri, new String[] {"_id", "serverId"},
                key + "=? AND serverId IS NOT NULL", new String[] {String.valueOf(value)}, null);
        while (c.moveToNext()) {
            // If two rows share a serverId, the later one in the cursor replaces the earlier in
            // the map.
            map.put(c.getString(1), c.getLong(0));
        }
        c.close();
        return map;
    }

    private static int typeOf(Folder folder) {
        String name = folder.getName().toLowerCase(Locale.US);
        // INBOX is matched by full name, ignoring case; the other types go by a prefix of the
        // lower-cased leaf name. For example, "Sent Items" is Sent, "Deleted Messages" is Trash,
        // and "Archive" is a plain mail folder.
        return folder.getFullName().equalsIgnoreCase("INBOX") ? Mailbox.TYPE_INBOX
                : name.startsWith("draft") ? Mailbox.TYPE_DRAFTS
                : name.startsWith("sent") ? Mailbox.TYPE_SENT
                : name.startsWith("trash") || name.startsWith("deleted") ? Mailbox.TYPE_TRASH
                : name.startsWith("junk") || name.startsWith("spam") ? Mailbox.TYPE_JUNK : Mailbox.TYPE_MAIL;
    }

    private void syncFolders(Account account) throws MessagingException {
        ContentResolver cr = mContext.getContentResolver();
        // Each server folder found is removed from this map, so what remains afterwards are local
        // mailboxes with no matching folder.
        Map<String, Long> local = serverIds(Mailbox.CONTENT_URI, "accountKey", account.mId);
        Store store = connect(account);
        try {
            // The pattern "*" lists folders at every level of the hierarchy, not just the top.
            for (Folder folder : store.getDefaultFolder().list("*")) {
                // Only folders that can hold messages are matched; a new one is saved as a
                // mailbox. A local mailbox whose folder cannot hold messages stays in the map and
                // is deleted below.
                if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0 && local.remove(folder.getFullName()) == null) {
                    Mailbox mailbox = new Mailbox();
                    mailbox.mDisplayName = folder.getName();
                    mailbox.mServerId = folder.getFullName();
                    mailbox.mAccountKey = account.mId;
                    mailbox.mType = typeOf(folder);
                    mailbox.save(mContext);
                }
            }
        } finally {
            // The connection is closed before the local deletes, which need only the provider.
            store.close();
        }
        for (long id : local.values()) {
            // The mailbox's messages are deleted before the mailbox row itself.
            cr.delete(EmailContent.Message.CONTENT_URI, "mailboxKey=?", new String[] {String.valueOf(id)});
            cr.delete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, id), null, null);
        }
        // The Outbox is local only and has no serverId, so serverIds never lists it, the cleanup
        // above never removes it, and start never syncs it.
        if (Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX) < 0) {
            Mailbox outbox = new Mailbox();
            outbox.mDisplayName = "Outbox";
            outbox.mAccountKey = account.mId;
            outbox.mType = Mailbox.TYPE_OUTBOX;
            outbox.save(mContext);
        }
    }

    private void syncMessages(Account account, Mailbox mailbox, int count) throws Exception {
        ContentResolver cr = mContext.getContentResolver();
        // Maps UID strings to row ids; serverId holds the IMAP UID for messages.
        Map<String, Long> local = serverIds(EmailContent.Message.CONTENT_URI, "mailboxKey", mailbox.mId);
        Store store = connect(account);
        try {
            Folder folder = store.getFolder(mailbox.mServerId);
            // Opened READ_ONLY so the sync changes nothing on the server.
            folder.open(Folder.READ_ONLY);
            int total = folder.getMessageCount();
            // The window is the last count sequence numbers. Example: 100 mails with count 25
            // gives 76 to 100, and 10 mails gives 1 to 10.
            Message[] messages = folder.getMessages(Math.max(1, total - count + 1), total);
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(FetchProfile.Item.ENVELOPE);
            // Fetches UIDs, flags and envelopes for the whole window in one request instead of one
            // request per mail.
            folder.fetch(messages, fp);
            UIDFolder uids = (UIDFolder) folder;
            // IMAP UIDs rise with sequence number, so the first mail has the lowest UID in the
            // window; an empty window gives 0.
            long oldest = messages.length > 0 ? uids.getUID(messages[0]) : 0;
            for (Message m : messages) {
                String uid = String.valueOf(uids.getUID(m));
                // Removing the UID marks it as still on the server, so only missing mails are left
                // for the delete step.
                Long id = local.remove(uid);
                ContentValues cv = new ContentValues();
                // Read, starred and replied state is copied onto every mail in the window, new or
                // already stored.
                cv.put("flagRead", m.isSet(Flags.Flag.SEEN) ? 1 : 0);
                cv.put("flagFavorite", m.isSet(Flags.Flag.FLAGGED) ? 1 : 0);
                cv.put("flags", m.isSet(Flags.Flag.ANSWERED) ? EmailContent.Message.FLAG_REPLIED_TO : 0);
                if (id != null) {
                    // Existing rows get only their flags updated; headers and body are never read
                    // again.
                    cr.update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, id), cv, null, null);
                } else {
                    // Only the first From address names the sender, by personal name when present,
                    // else the bare address.
                    InternetAddress from = m.getFrom() == null ? null : (InternetAddress) m.getFrom()[0];
                    cv.put("displayName", from == null ? null
                            : from.getPersonal() != null ? from.getPersonal() : from.getAddress());
                    cv.put("fromList", InternetAddress.toUnicodeString(m.getFrom()));
                    cv.put("toList", InternetAddress.toUnicodeString(m.getRecipients(Message.RecipientType.TO)));
                    cv.put("subject", m.getSubject());
                    // Falls back to the received date when the mail has no Date header.
                    cv.put("timeStamp", (m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate()).getTime());
                    cv.put("mailboxKey", mailbox.mId);
                    cv.put("accountKey", account.mId);
                    cv.put("serverId", uid);
                    // text may also set flagAttachment in cv, so it must run before the insert.
                    String body = text(m, cv);
                    cv.put("body", body);
                    if (body != null) {
                        // Whitespace runs become single spaces and the result is cut to 100
                        // characters; for example, "Hi\n\n  there" becomes "Hi there".
                        String snippet = body.replaceAll("\\s+", " ").trim();
                        cv.put("snippet", snippet.substring(0, Math.min(100, snippet.length())));
                    }
                    cr.insert(EmailContent.Message.CONTENT_URI, cv);
                }
            }
            // false means nothing is expunged on close.
            folder.close(false);
            // what is left within the synced range is gone from the server
            for (Map.Entry<String, Long> e : local.entrySet()) {
                // Only local mails at or above the oldest UID in the window are checked. With
                // oldest at 500, a missing UID 520 is deleted and a local UID 480 is kept.
                if (Long.parseLong(e.getKey()) >= oldest) {
                    cr.delete(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, e.getValue()), null, null);
                }
            }
        } finally {
            store.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("syncTime", System.currentTimeMillis());
        // Set only after a sync without exceptions; a failed sync leaves the old time, so the
        // mailbox stays stale.
        cr.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId), cv, null, null);
        if (mailbox.mType == Mailbox.TYPE_INBOX) {
            // Only inbox syncs trigger a notification, and this runs on the worker thread.
            NotificationController.getInstance(mContext).notifyNewMessages(account.mId);
        }
    }

    /** The part's text/plain body; an attachment part sets flagAttachment in cv. */
    private static String text(Part part, ContentValues cv) throws Exception {
        // Walks a multipart tree depth first; the first part that yields text/plain wins, and any
        // attachment seen on the way sets the flag.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            String text = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                Part p = multipart.getBodyPart(i);
                // A part counts as an attachment if it says so in its disposition or simply
                // carries a file name.
                if (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null) {
                    cv.put("flagAttachment", 1);
                } else if (text == null) {
                    // A part that yields null (an HTML part, say) leaves text null, so the next
                    // part is tried; in a text/plain plus text/html alternative the plain text is
                    // used.
                    text = text(p, cv);
                }
            }
            return text;
        }
        // A non-multipart part that is not text/plain yields null.
        return part.isMimeType("text/plain") ? part.getContent().toString() : null;
    }
}
