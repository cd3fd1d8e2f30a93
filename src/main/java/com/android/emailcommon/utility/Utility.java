/*
 * Static helpers over the provider. updateLastSeenMessageKey finds, for each account, the highest
 * message _id in an inbox and stores it as that account's lastSeenMessageKey.
 */
package com.android.emailcommon.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

public class Utility {

    /**
     * Records the account's newest inbox mail as seen, so notifications only tell of mail after
     * it. The combined view's id stands for every account.
     */
    public static void updateLastSeenMessageKey(Context context, long accountId) {
        // For account 5 the selection reads "... WHERE accountKey=? AND mailboxKey IN (...inbox
        // ids...) GROUP BY accountKey" with args {"5"}; for the combined view the account test and
        // args drop out, so every account gets its own row.
        String accounts = accountId == Account.ACCOUNT_ID_COMBINED_VIEW ? "" : "accountKey=? AND ";
        String[] args = accountId == Account.ACCOUNT_ID_COMBINED_VIEW ? null : new String[] {String.valueOf(accountId)};
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"accountKey", "_id"}, "_id IN (SELECT MAX(_id) FROM Message WHERE " + accounts
                        + "mailboxKey IN (SELECT _id FROM Mailbox WHERE type=0) GROUP BY accountKey)", args, null);
        try {
            // Each cursor row holds one accountKey and its highest inbox message id; an account
            // with no inbox mail yields no row and keeps its old key.
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("lastSeenMessageKey", c.getLong(1));
                context.getContentResolver().update(Account.CONTENT_URI, cv, "_id=?",
                        new String[] {String.valueOf(c.getLong(0))});
            }
        } finally {
            c.close();
        }
    }
}
