/*
 * Holds one account row: its address, names, password, IMAP and SMTP hosts and ports, protocol,
 * flags and the key of the last mail seen. restore copies a provider row into the fields by column
 * name, and toContentValues writes the same columns back without _id, which EmailContent.save
 * fills in from the insert. The static helpers query the provider and return null, -1 or false
 * when nothing matches.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A mail account: its address, names, password and the IMAP and SMTP servers it uses.
 */
public class Account extends EmailContent {
    /**
     * Rows of this table live under the provider's base URI with "/account" appended; getBaseUri
     * hands it to the shared save, update and restore code.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");
    /** The id that stands for every account at once. */
    public static final long ACCOUNT_ID_COMBINED_VIEW = 1152921504606846976L;
    /** Set while the account waits for its security policy to be accepted. */
    public static final int FLAGS_SECURITY_HOLD = 1 << 5;
    public static final String PROTOCOL_IMAP = "imap";
    public static final String PROTOCOL_EAS = "eas";

    public String mDisplayName;
    public String mEmailAddress;
    public String mSenderName;
    public String mPassword;
    public String mImapHost;
    public int mImapPort;
    public String mSmtpHost;
    public int mSmtpPort;
    /**
     * New accounts count as IMAP until restore overwrites this with the stored protocol.
     */
    public String mProtocol = PROTOCOL_IMAP;
    /**
     * Bit set; FLAGS_SECURITY_HOLD is bit 5, value 32.
     */
    public int mFlags;
    public int mIsDefault;
    public long mLastSeenMessageKey;

    @Override
    protected Uri getBaseUri() {
        return CONTENT_URI;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String name) {
        mSenderName = name;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * The context is not read; the answer comes only from the stored protocol string.
     */
    public boolean isEasAccount(Context context) {
        return PROTOCOL_EAS.equals(mProtocol);
    }

    /** The account, or null when it is gone. */
    public static Account restoreAccountWithId(Context context, long id) {
        Account a = new Account();
        return a.restoreWithId(context, id) ? a : null;
    }

    /** The default account, else the first one, else -1 when there is none. */
    public static long getDefaultAccountId(Context context) {
        // The sort puts the default account first (isDefault DESC) and breaks ties by the lowest
        // _id, so with no default set, accounts 7 and 3 give 3.
        Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] {ID}, null, null,
                "isDefault DESC, _id ASC");
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            // The cursor is closed in finally, so it is released even when reading it throws.
            c.close();
        }
    }

    public static boolean isSecurityHold(Context context, long accountId) {
        Account a = restoreAccountWithId(context, accountId);
        // A missing account gives false rather than an error.
        return a != null && (a.mFlags & FLAGS_SECURITY_HOLD) != 0;
    }

    @Override
    public void restore(Cursor c) {
        mId = c.getLong(c.getColumnIndex(ID));
        mDisplayName = c.getString(c.getColumnIndex("displayName"));
        mEmailAddress = c.getString(c.getColumnIndex("emailAddress"));
        mSenderName = c.getString(c.getColumnIndex("senderName"));
        mPassword = c.getString(c.getColumnIndex("password"));
        mImapHost = c.getString(c.getColumnIndex("imapHost"));
        mImapPort = c.getInt(c.getColumnIndex("imapPort"));
        mSmtpHost = c.getString(c.getColumnIndex("smtpHost"));
        mSmtpPort = c.getInt(c.getColumnIndex("smtpPort"));
        mProtocol = c.getString(c.getColumnIndex("protocol"));
        mFlags = c.getInt(c.getColumnIndex("flags"));
        mIsDefault = c.getInt(c.getColumnIndex("isDefault"));
        mLastSeenMessageKey = c.getLong(c.getColumnIndex("lastSeenMessageKey"));
    }

    /**
     * The column names here must match those read in restore, or a saved value would not come
     * back.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("displayName", mDisplayName);
        cv.put("emailAddress", mEmailAddress);
        cv.put("senderName", mSenderName);
        cv.put("password", mPassword);
        cv.put("imapHost", mImapHost);
        cv.put("imapPort", mImapPort);
        cv.put("smtpHost", mSmtpHost);
        cv.put("smtpPort", mSmtpPort);
        cv.put("protocol", mProtocol);
        cv.put("flags", mFlags);
        cv.put("isDefault", mIsDefault);
        cv.put("lastSeenMessageKey", mLastSeenMessageKey);
        return cv;
    }
}
