/*
 * Holds one folder row of an account: name, server name, owner account, type, parent, flags,
 * visibility and sync time. The TYPE constants give the values of mType, and findMailboxOfType and
 * getMailboxType look rows up by account and type or by id. Like the other rows, it reads and
 * writes columns by name in restore and toContentValues.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A folder of an account. messageCount and unreadCount are computed by the provider's query.
 */
public class Mailbox extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");
    /**
     * Values stored in the type column; the inbox is 0, which Utility's query also matches as
     * type=0.
     */
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final int TYPE_SEARCH = 8;

    public String mDisplayName;
    /** The IMAP folder's full name; null for the local Outbox. */
    public String mServerId;
    public long mAccountKey;
    public int mType;
    /**
     * -1 until a parent key is set or restored.
     */
    public long mParentKey = -1;
    public int mFlags;
    /**
     * New mailboxes start with the visible flag at 1.
     */
    public int mFlagVisible = 1;
    public long mSyncTime;

    @Override
    protected Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        Mailbox m = new Mailbox();
        return m.restoreWithId(context, id) ? m : null;
    }

    /** The mailbox's type, or -1 when there is no such mailbox. */
    public static int getMailboxType(Context context, long mailboxId) {
        // -1 stands for a missing mailbox, so callers can tell it from every TYPE value, all of
        // which are 0 or more.
        Mailbox m = restoreMailboxWithId(context, mailboxId);
        return m == null ? -1 : m.mType;
    }

    /** The id of the account's first mailbox of that type, or -1. */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        // No sort order is given, so with several mailboxes of one type the id returned is the one
        // the provider lists first.
        Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] {ID},
                "accountKey=? AND type=?", new String[] {String.valueOf(accountId), String.valueOf(type)}, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    @Override
    public void restore(Cursor c) {
        mId = c.getLong(c.getColumnIndex(ID));
        mDisplayName = c.getString(c.getColumnIndex("displayName"));
        mServerId = c.getString(c.getColumnIndex("serverId"));
        mAccountKey = c.getLong(c.getColumnIndex("accountKey"));
        mType = c.getInt(c.getColumnIndex("type"));
        mParentKey = c.getLong(c.getColumnIndex("parentKey"));
        mFlags = c.getInt(c.getColumnIndex("flags"));
        mFlagVisible = c.getInt(c.getColumnIndex("flagVisible"));
        mSyncTime = c.getLong(c.getColumnIndex("syncTime"));
    }

    /**
     * parentKey is written even when it is -1, so a mailbox with no parent stores -1.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("displayName", mDisplayName);
        cv.put("serverId", mServerId);
        cv.put("accountKey", mAccountKey);
        cv.put("type", mType);
        cv.put("parentKey", mParentKey);
        cv.put("flags", mFlags);
        cv.put("flagVisible", mFlagVisible);
        cv.put("syncTime", mSyncTime);
        return cv;
    }
}
