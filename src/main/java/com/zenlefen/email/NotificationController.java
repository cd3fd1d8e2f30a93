/*
 * Announces new inbox mail, one notification per account, when the sync thread asks. An account id
 * added through suspendMessageNotification silences that account, and the combined-view id
 * silences all of them. notifyNewMessages finds inbox rows with ids above the account's last-seen
 * key, newest first, and posts one notification that opens the newest mail and shows the count.
 * The current account id in SDAccount is saved and restored around building the intent.
 */
package com.zenlefen.email;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.activity.MailDetailActivity2;
import com.melbetra.seedmail.provider.SDAccount;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Posts the new-mail notification, unless it is suspended for the account on screen. */
public class NotificationController {
    private static final String CHANNEL = "new_mail";
    private static NotificationController sInstance;

    private final Context mContext;
    /**
     * Synchronized because notifyNewMessages runs on the sync worker thread while suspend calls
     * may come from another thread.
     */
    private final Set<Long> mSuspended = Collections.synchronizedSet(new HashSet<Long>());

    private NotificationController(Context context) {
        mContext = context;
    }

    public static synchronized NotificationController getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new NotificationController(context.getApplicationContext());
        }
        return sInstance;
    }

    public void suspendMessageNotification(boolean suspend, long accountId) {
        if (suspend) {
            mSuspended.add(accountId);
        } else {
            mSuspended.remove(accountId);
        }
    }

    /** Posts one notification for the inbox mail newer than the account's last seen mail. */
    void notifyNewMessages(long accountId) {
        // Suspending the combined-view id silences every account, whatever id is passed here.
        if (mSuspended.contains(accountId) || mSuspended.contains(Account.ACCOUNT_ID_COMBINED_VIEW)) {
            return;
        }
        Account account = Account.restoreAccountWithId(mContext, accountId);
        long inboxId = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX);
        // With _id DESC the first row is the newest unseen mail; rows only count if their _id is
        // above mLastSeenMessageKey.
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id", "displayName", "subject"}, "mailboxKey=? AND _id>?",
                new String[] {String.valueOf(inboxId), String.valueOf(account.mLastSeenMessageKey)}, "_id DESC");
        try {
            // No newer mail means no notification, and any earlier one is left untouched.
            if (!c.moveToFirst()) {
                return;
            }
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created before every post so it exists before notify is called.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    mContext.getString(R.string.notification_new_mail_channel), NotificationManager.IMPORTANCE_DEFAULT));
            // the factory also switches the current account; the screen on display keeps its own
            long currentAccountId = SDAccount.mCurrentAccountId;
            // Using the account id as request code gives each account its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its extras so a tap opens the newest mail.
            PendingIntent intent = PendingIntent.getActivity(mContext, (int) accountId,
                    MailDetailActivity2.createMailDetailActivityFromNotification(mContext, accountId, inboxId, c.getLong(0)),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            SDAccount.mCurrentAccountId = currentAccountId;
            Notification notification = new Notification.Builder(mContext, CHANNEL)
                    .setSmallIcon(R.drawable.actionbar_logo)
                    .setContentTitle(c.getString(1))
                    .setContentText(c.getString(2))
                    .setNumber(c.getCount())
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build();
            // The same account id is used as the notification id, so a later post replaces that
            // account's notification, and setOnlyAlertOnce keeps the replacement silent.
            nm.notify((int) accountId, notification);
        } finally {
            c.close();
        }
    }
}
