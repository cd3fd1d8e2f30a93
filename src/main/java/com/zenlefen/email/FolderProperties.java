package com.zenlefen.email;

import android.content.Context;

import com.melbetra.seedmail.R;

/**
 * Localized names of the special mailboxes.
 */
public class FolderProperties {
    private final Context mContext;

    private FolderProperties(Context context) {
        mContext = context;
    }

    public static FolderProperties getInstance(Context context) {
        return new FolderProperties(context);
    }

    /** The localized name for the special types and the combined inbox (-2), else name. */
    public String getDisplayName(int type, long mailboxId, String name) {
        if (mailboxId == -2) {
            return mContext.getString(R.string.mailbox_name_display_all_inboxes);
        }
        switch (type) {
            case 0:
                return mContext.getString(R.string.mailbox_name_display_inbox);
            case 3:
                return mContext.getString(R.string.mailbox_name_display_drafts);
            case 4:
                return mContext.getString(R.string.mailbox_name_display_outbox);
            case 5:
                return mContext.getString(R.string.mailbox_name_display_sent);
            case 6:
                return mContext.getString(R.string.mailbox_name_display_trash);
            case 7:
                return mContext.getString(R.string.mailbox_name_display_junk);
            default:
                return name;
        }
    }
}
