/*
 * Sends an account's queued Outbox mails over SMTP and files them away. sendPendingMessages queues
 * the job on RefreshManager's single worker thread, which resolves the account id (or every
 * account for the combined view). For each account, send opens one SMTP connection, sends each
 * Outbox row as a UTF-8 text mail, and then moves the row to the Sent mailbox or deletes it if
 * there is none. A mail that fails stays in the Outbox, and the other mails are still tried.
 */
package com.zenlefen.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;

import java.util.Date;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends the mail waiting in the Outbox. */
public class Controller {
    private static Controller sInstance;

    private final Context mContext;

    private Controller(Context context) {
        mContext = context;
    }

    public static synchronized Controller getInstance(Context context) {
        // The instance is rebuilt whenever a different application context is passed in, so it
        // always holds the application context, never an activity.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new Controller(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Sends each Outbox mail over SMTP in the background, then moves it to Sent. */
    public void sendPendingMessages(final long accountId) {
        // Sharing the worker thread with syncs means a send never runs at the same time as a sync.
        RefreshManager.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                for (Account account : RefreshManager.accounts(mContext, accountId)) {
                    try {
                        send(account);
                    } catch (MessagingException e) {
                        // the mail stays in the Outbox for the next try
                    }
                }
            }
        });
    }

    private void send(Account account) throws MessagingException {
        ContentResolver cr = mContext.getContentResolver();
        long outboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX);
        long sentId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_SENT);
        // All rows whose mailboxKey is the Outbox id, in whatever order the provider returns.
        Cursor c = cr.query(Message.CONTENT_URI, null, "mailboxKey=?", new String[] {String.valueOf(outboxId)}, null);
        Session session = Session.getInstance(new Properties());
        Transport transport = session.getTransport("smtp");
        try {
            // With an empty Outbox no connection is made, but the finally block still closes the
            // cursor and the transport.
            if (c.getCount() == 0) {
                return;
            }
            // authenticates with the address and password when the server offers AUTH
            transport.connect(account.mSmtpHost, account.mSmtpPort, account.mEmailAddress, account.mPassword);
            while (c.moveToNext()) {
                Message message = new Message();
                message.restore(c);
                try {
                    MimeMessage mime = new MimeMessage(session);
                    mime.setFrom(new InternetAddress(account.mEmailAddress, account.mSenderName, "UTF-8"));
                    // mTo may hold several comma-separated addresses; parse splits them into
                    // separate recipients.
                    mime.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(message.mTo));
                    mime.setSubject(message.mSubject, "UTF-8");
                    // A mail with no body text is sent with an empty body.
                    mime.setText(message.mText == null ? "" : message.mText, "UTF-8");
                    mime.setSentDate(new Date());
                    transport.sendMessage(mime, mime.getAllRecipients());
                } catch (Exception e) {
                    // Skipping the move below leaves the failed mail in the Outbox for the next
                    // sendPendingMessages call.
                    continue;
                }
                // A negative Sent id is taken to mean the account has no Sent mailbox, so the sent
                // mail is deleted rather than moved.
                if (sentId < 0) {
                    cr.delete(ContentUris.withAppendedId(Message.CONTENT_URI, message.mId), null, null);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("mailboxKey", sentId);
                    // Only mailboxKey changes, so the row keeps its id and content and shows up
                    // under Sent.
                    cr.update(ContentUris.withAppendedId(Message.CONTENT_URI, message.mId), cv, null, null);
                }
            }
        } finally {
            c.close();
            transport.close();
        }
    }
}
