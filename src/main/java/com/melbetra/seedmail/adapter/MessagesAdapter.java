package com.melbetra.seedmail.adapter;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.zenlefen.email.MessageListContext;
import com.zenlefen.email.data.ThrottlingCursorLoader;

/** Loads a mailbox's mails, newest first, for MailListFragmentTest. */
public class MessagesAdapter {

    /** The mails, with what the list needs to know of their mailbox. */
    public static class MessagesCursor extends CursorWrapper {
        /** False when the mailbox row is gone. */
        public boolean mIsFound;
        public Mailbox mMailbox;
        public boolean mIsEasAccount;
        /** Whether the mailbox can be synced from the server. */
        public boolean mIsRefreshable;

        public MessagesCursor(Cursor cursor) {
            super(cursor);
        }
    }

    /** The columns are SeedMailContentProvider.MAIL_PROJECTION; a limit of 0 loads every mail. */
    public static Loader<Cursor> createLoader(final Context context, MessageListContext listContext, int unused,
            int limit) {
        final long mailboxId = listContext.getMailboxId();
        return new ThrottlingCursorLoader(context, EmailContent.Message.CONTENT_URI, SeedMailContentProvider.MAIL_PROJECTION,
                SeedMailContentProvider.mailboxSelection(mailboxId), null,
                "timeStamp DESC" + (limit > 0 ? " LIMIT " + limit : "")) {
            @Override
            public Cursor loadInBackground() {
                MessagesCursor c = new MessagesCursor(super.loadInBackground());
                // Every inbox at once: an inbox that always exists
                c.mMailbox = mailboxId == SeedMailContentProvider.MAILBOX_ALL_INBOXES ? new Mailbox()
                        : Mailbox.restoreMailboxWithId(context, mailboxId);
                c.mIsFound = c.mMailbox != null;
                if (c.mIsFound) {
                    Account account = Account.restoreAccountWithId(context, c.mMailbox.mAccountKey);
                    c.mIsEasAccount = account != null && account.isEasAccount(context);
                    c.mIsRefreshable = mailboxId > 0 && c.mMailbox.mType != Mailbox.TYPE_OUTBOX
                            && c.mMailbox.mType != Mailbox.TYPE_DRAFTS;
                }
                return c;
            }
        };
    }
}
