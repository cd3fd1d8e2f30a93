/*
 * Base class for rows kept by the content provider. A subclass names its table URI in getBaseUri
 * and maps fields to columns in restore and toContentValues; save, update and restoreWithId use
 * those three for every row type. mId is -1 until a row is inserted or restored, so update needs
 * one of those first. Message is the mail row, with its from and to lists kept as packed address
 * text.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the rows that EmailProvider keeps. A row is read with restore(Cursor) and written with
 * toContentValues().
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.melbetra.seedmail.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String ID = "_id";

    /**
     * -1 marks an object not yet inserted or read back.
     */
    public long mId = -1;

    protected abstract Uri getBaseUri();

    public abstract void restore(Cursor cursor);

    public abstract ContentValues toContentValues();

    public Uri save(Context context) {
        Uri uri = context.getContentResolver().insert(getBaseUri(), toContentValues());
        // The new row's id is the last segment of the URI the insert returns, so mId is set as
        // soon as save returns.
        mId = ContentUris.parseId(uri);
        return uri;
    }

    /**
     * Writes only the given values to the row at the base URI plus mId; the return value is the
     * count of rows changed.
     */
    public int update(Context context, ContentValues cv) {
        return context.getContentResolver().update(
                ContentUris.withAppendedId(getBaseUri(), mId), cv, null, null);
    }

    /** Fills content from the row with that id; false when there is no such row. */
    protected boolean restoreWithId(Context context, long id) {
        // A null projection fetches every column, which restore needs because it looks each one up
        // by name.
        Cursor c = context.getContentResolver().query(getBaseUri(), null, "_id=?",
                new String[] {String.valueOf(id)}, null);
        try {
            // An empty cursor means no row has that id; the object is then left unfilled and false
            // is returned.
            if (!c.moveToFirst()) {
                return false;
            }
            restore(c);
            return true;
        } finally {
            c.close();
        }
    }

    /**
     * One mail row. Its column names differ from some field names: fromList fills mFrom, toList
     * fills mTo and body fills mText.
     */
    public static class Message extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
        /** Set on mFlags once the mail has been answered. */
        public static final int FLAG_REPLIED_TO = 0x40000;

        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        public int mFlagRead;
        public int mFlagFavorite;
        public int mFlagAttachment;
        public long mMailboxKey;
        public long mAccountKey;
        public String mFrom;
        public String mTo;
        public String mSnippet;
        public int mFlags;
        public String mServerId;
        public String mText;

        @Override
        protected Uri getBaseUri() {
            return CONTENT_URI;
        }

        /**
         * Returns null when no message has that id.
         */
        public static Message restoreMessageWithId(Context context, long id) {
            Message m = new Message();
            return m.restoreWithId(context, id) ? m : null;
        }

        @Override
        public void restore(Cursor c) {
            mId = c.getLong(c.getColumnIndex(ID));
            mDisplayName = c.getString(c.getColumnIndex("displayName"));
            mTimeStamp = c.getLong(c.getColumnIndex("timeStamp"));
            mSubject = c.getString(c.getColumnIndex("subject"));
            mFlagRead = c.getInt(c.getColumnIndex("flagRead"));
            mFlagFavorite = c.getInt(c.getColumnIndex("flagFavorite"));
            mFlagAttachment = c.getInt(c.getColumnIndex("flagAttachment"));
            mMailboxKey = c.getLong(c.getColumnIndex("mailboxKey"));
            mAccountKey = c.getLong(c.getColumnIndex("accountKey"));
            mFrom = c.getString(c.getColumnIndex("fromList"));
            mTo = c.getString(c.getColumnIndex("toList"));
            mSnippet = c.getString(c.getColumnIndex("snippet"));
            mFlags = c.getInt(c.getColumnIndex("flags"));
            mServerId = c.getString(c.getColumnIndex("serverId"));
            mText = c.getString(c.getColumnIndex("body"));
        }

        /**
         * Leaves out _id, so the provider picks the id on insert.
         */
        @Override
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("displayName", mDisplayName);
            cv.put("timeStamp", mTimeStamp);
            cv.put("subject", mSubject);
            cv.put("flagRead", mFlagRead);
            cv.put("flagFavorite", mFlagFavorite);
            cv.put("flagAttachment", mFlagAttachment);
            cv.put("mailboxKey", mMailboxKey);
            cv.put("accountKey", mAccountKey);
            cv.put("fromList", mFrom);
            cv.put("toList", mTo);
            cv.put("snippet", mSnippet);
            cv.put("flags", mFlags);
            cv.put("serverId", mServerId);
            cv.put("body", mText);
            return cv;
        }
    }
}
