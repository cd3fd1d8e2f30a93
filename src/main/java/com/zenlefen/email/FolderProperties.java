/*
 * Maps a mailbox to the name shown for it. The combined-inbox id and the special mailbox types
 * take localized strings, and every other mailbox keeps the name it was given.
 */
package com.zenlefen.email;

import android.content.Context;

import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.provider.SeedMailContentProvider;

/**
 * Localized names of the special mailboxes.
 */
public class FolderProperties {
    private final Context mContext;

    private FolderProperties(Context context) {
        mContext = context;
    }

    public static FolderProperties getInstance(Context context) {
        // Each call builds a new instance; it holds no state except the context used to read the
        // strings.
        return new FolderProperties(context);
    }

    /** The localized name for the special types and the combined inbox (-2), else name. */
    public String getDisplayName(int type, long mailboxId, String name) {
        // The id is checked before the type, so the combined inbox gets its own label whatever
        // type is passed with it.
        if (mailboxId == SeedMailContentProvider.MAILBOX_ALL_INBOXES) {
            return mContext.getString(R.string.mailbox_name_display_all_inboxes);
        }
        switch (type) {
            case Mailbox.TYPE_INBOX:
                return mContext.getString(R.string.mailbox_name_display_inbox);
            case Mailbox.TYPE_DRAFTS:
                return mContext.getString(R.string.mailbox_name_display_drafts);
            case Mailbox.TYPE_OUTBOX:
                return mContext.getString(R.string.mailbox_name_display_outbox);
            case Mailbox.TYPE_SENT:
                return mContext.getString(R.string.mailbox_name_display_sent);
            case Mailbox.TYPE_TRASH:
                return mContext.getString(R.string.mailbox_name_display_trash);
            case Mailbox.TYPE_JUNK:
                return mContext.getString(R.string.mailbox_name_display_junk);
            // Ordinary folders, TYPE_MAIL among them, show the server's name unchanged.
            default:
                return name;
        }
    }
}
