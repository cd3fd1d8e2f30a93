package com.zenlefen.email.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.zenlefen.email.RefreshManager;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

/** Changes to mails that go to the IMAP server as well as to the local rows. */
public class SeedMailInterface {

    /** Opens the mail's folder on the server for writing. */
    private static IMAPFolder openFolder(Context context, Message message) throws MessagingException {
        Account account = Account.restoreAccountWithId(context, message.mAccountKey);
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, message.mMailboxKey);
        IMAPFolder folder = (IMAPFolder) RefreshManager.connect(account).getFolder(mailbox.mServerId);
        folder.open(Folder.READ_WRITE);
        return folder;
    }

    /** Moves the mails to the mailbox on the server, then locally. */
    public void moveMessages(Context context, final long[] messageIds, final long mailboxId) {
        final Context appContext = context.getApplicationContext();
        RefreshManager.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Mailbox target = Mailbox.restoreMailboxWithId(appContext, mailboxId);
                for (long id : messageIds) {
                    Message message = Message.restoreMessageWithId(appContext, id);
                    ContentValues cv = new ContentValues();
                    cv.put("mailboxKey", mailboxId);
                    cv.putNull("serverId");
                    try {
                        if (message.mServerId != null) {
                            IMAPFolder folder = openFolder(appContext, message);
                            javax.mail.Message[] mails = {folder.getMessageByUID(Long.parseLong(message.mServerId))};
                            AppendUID[] uids = folder.copyUIDMessages(mails, folder.getStore().getFolder(target.mServerId));
                            mails[0].setFlag(Flags.Flag.DELETED, true);
                            folder.close(true);
                            folder.getStore().close();
                            if (uids != null && uids[0] != null) {
                                cv.put("serverId", String.valueOf(uids[0].uid));
                            }
                        }
                    } catch (Exception e) {
                        // the server refused or lost the mail; the mail stays where it is
                        continue;
                    }
                    appContext.getContentResolver().update(ContentUris.withAppendedId(Message.CONTENT_URI, id), cv, null, null);
                }
            }
        });
    }

    /** Marks the mail read or unread at once, then on the server. */
    public void setMessageRead(Context context, final long messageId, final boolean read) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = ContentUris.withAppendedId(Message.CONTENT_URI, messageId);
        final ContentValues cv = new ContentValues();
        cv.put("flagRead", read ? 1 : 0);
        cr.update(uri, cv, null, null);
        final Context appContext = context.getApplicationContext();
        RefreshManager.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Message message = Message.restoreMessageWithId(appContext, messageId);
                try {
                    IMAPFolder folder = openFolder(appContext, message);
                    folder.getMessageByUID(Long.parseLong(message.mServerId)).setFlag(Flags.Flag.SEEN, read);
                    folder.close(false);
                    folder.getStore().close();
                } catch (Exception e) {
                    // a local-only mail, or the server refused: the next sync shows the server's state
                }
                // again, as a sync queued before this one may have brought back the old state
                cr.update(uri, cv, null, null);
            }
        });
    }
}
