/*
 * Supplies and draws the drawer's mailbox rows. Two loaders share one column layout. One lists an
 * account's visible mailboxes in a fixed type order. The other sums message and unread counts over
 * every inbox into a single synthetic row. Because the layout is shared, bindView and getId work
 * on either cursor unchanged. Each row shows the folder name resolved through FolderProperties and
 * its unread count, which is left blank at zero.
 */
package com.zenlefen.email.activity;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.melbetra.seedmail.R;
import com.zenlefen.email.FolderProperties;
import com.zenlefen.email.data.ThrottlingCursorLoader;

/**
 * The drawer's mailbox list: an account's mailboxes, or the one combined "all inboxes" row.
 */
public class MailboxFragmentAdapter extends CursorAdapter {
    /**
     * orgMailboxId repeats _id so getId can read column 1 under both projections. The indexes used
     * below (1 id, 2 name, 3 type, 5 unread) depend on this order.
     */
    public static final String[] PROJECTION = {"_id", "_id AS orgMailboxId", "displayName", "type",
            "messageCount", "unreadCount", "accountKey", "flags", "parentKey"};
    /** One row over every inbox, id -2; an aggregate without GROUP BY always gives one row. */
    private static final String[] COMBINED_PROJECTION = {"-2 AS _id", "-2 AS orgMailboxId",
            "'' AS displayName", "0 AS type", "SUM(messageCount) AS messageCount",
            "SUM(unreadCount) AS unreadCount", Account.ACCOUNT_ID_COMBINED_VIEW + " AS accountKey",
            "0 AS flags", "-1 AS parentKey"};
    /** Inbox first, then the other special types, then by name. */
    private static final String SORT_ORDER = "CASE type WHEN 0 THEN 0 WHEN 9 THEN 1 WHEN 5 THEN 2"
            + " WHEN 3 THEN 3 WHEN 12 THEN 4 WHEN 6 THEN 5 WHEN 13 THEN 6 WHEN 7 THEN 7 WHEN 11 THEN 8"
            + " ELSE 10 END, displayName COLLATE LOCALIZED ASC";

    public MailboxFragmentAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    /** The account's visible mailboxes; parentKey is not used, children are listed too. */
    public static Loader<Cursor> createMailboxesLoader(Context context, long accountId, long parentKey) {
        // Rows are filtered at the provider by type below 64 and flagVisible=1. The sort gives the
        // listed types ranks 0 to 8 and every other type rank 10, and rows of equal rank are
        // ordered by localized name.
        return new ThrottlingCursorLoader(context, Mailbox.CONTENT_URI, PROJECTION,
                "accountKey=? AND type<64 AND flagVisible=1", new String[] {String.valueOf(accountId)},
                SORT_ORDER);
    }

    public static Loader<Cursor> createCombinedViewLoader(Context context) {
        // No sort order is needed because the aggregate projection yields exactly one row.
        return new ThrottlingCursorLoader(context, Mailbox.CONTENT_URI, COMBINED_PROJECTION,
                "type=?", new String[] {String.valueOf(Mailbox.TYPE_INBOX)}, null);
    }

    public long getId(int position) {
        // Reads orgMailboxId, not _id; for the combined row this is -2.
        return ((Cursor) getItem(position)).getLong(1);
    }

    public String getDisplayName(Context context, int position) {
        return getDisplayName(context, (Cursor) getItem(position));
    }

    private static String getDisplayName(Context context, Cursor c) {
        // FolderProperties receives type, id and stored name; for the combined row these are type
        // 0, id -2 and an empty name.
        return FolderProperties.getInstance(context).getDisplayName(c.getInt(3), c.getLong(1), c.getString(2));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.drawer_mailbox_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.drawer_mailbox_name)).setText(getDisplayName(context, cursor));
        // A count of zero or less leaves the unread field empty rather than showing 0.
        int unread = cursor.getInt(5);
        ((TextView) view.findViewById(R.id.drawer_mailbox_unread)).setText(unread > 0 ? String.valueOf(unread) : "");
    }
}
