/*
 * Serves the Account, Mailbox and Message tables of one SQLite database through content URIs. Each
 * URI is matched to a code: half the code picks the table in TABLES, and an odd code marks a
 * single-row URI. From that code, withId builds the id clause and baseUri builds the table URI
 * used for notifications. Mailbox queries read a subquery that adds message counts, while writes
 * go to the plain table, and insert, update and delete all notify afterwards.
 */
package com.zenlefen.email.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;

/**
 * The app's one database: the Account, Mailbox and Message tables. Every change notifies the
 * table's content URI, so loaders over it reload.
 */
public class EmailProvider extends ContentProvider {
    private static final String DATABASE_NAME = "EmailProvider.db";
    /**
     * Order matters: a match code divided by two indexes this array, so codes 0-1 are Account, 2-3
     * Mailbox and 4-5 Message.
     */
    private static final String[] TABLES = {"Account", "Mailbox", "Message"};
    /** Mailbox rows with their counts computed from Message. */
    private static final String MAILBOX_WITH_COUNTS = "(SELECT *,"
            + " (SELECT COUNT(*) FROM Message WHERE Message.mailboxKey=Mailbox._id) AS messageCount,"
            + " (SELECT COUNT(*) FROM Message WHERE Message.mailboxKey=Mailbox._id AND Message.flagRead=0) AS unreadCount"
            + " FROM Mailbox) AS Mailbox";

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Even codes name a whole table and the next odd code the same table with a row id;
        // baseUri, withId and notifyChange all rely on this pairing.
        sMatcher.addURI(EmailContent.AUTHORITY, "account", 0);
        sMatcher.addURI(EmailContent.AUTHORITY, "account/#", 1);
        sMatcher.addURI(EmailContent.AUTHORITY, "mailbox", 2);
        sMatcher.addURI(EmailContent.AUTHORITY, "mailbox/#", 3);
        sMatcher.addURI(EmailContent.AUTHORITY, "message", 4);
        sMatcher.addURI(EmailContent.AUTHORITY, "message/#", 5);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Account (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT,"
                    + " emailAddress TEXT, senderName TEXT, password TEXT, imapHost TEXT, imapPort INTEGER,"
                    + " smtpHost TEXT, smtpPort INTEGER, protocol TEXT, flags INTEGER DEFAULT 0,"
                    + " isDefault INTEGER DEFAULT 0, lastSeenMessageKey INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE Mailbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT,"
                    + " serverId TEXT, accountKey INTEGER, type INTEGER, parentKey INTEGER DEFAULT -1,"
                    + " flags INTEGER DEFAULT 0, flagVisible INTEGER DEFAULT 1, syncTime INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT,"
                    + " timeStamp INTEGER, subject TEXT, flagRead INTEGER DEFAULT 0,"
                    + " flagFavorite INTEGER DEFAULT 0, flagAttachment INTEGER DEFAULT 0,"
                    + " mailboxKey INTEGER, accountKey INTEGER, fromList TEXT, toList TEXT, snippet TEXT,"
                    + " flags INTEGER DEFAULT 0, serverId TEXT, body TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        // UriMatcher.NO_MATCH is -1, so any URI outside the six patterns is rejected here before
        // it can index TABLES.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static Uri baseUri(int match) {
        // Always the table URI without an id: code 3 gives the mailbox URI too, so cursors on one
        // row and on the whole table share one notification URI.
        return Uri.parse(EmailContent.CONTENT_URI + "/" + TABLES[match / 2].toLowerCase());
    }

    /** Narrows the selection to the URI's id when it has one. */
    private static String withId(Uri uri, int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the id
        // match; message/7 with flagRead=0 gives _id=7 AND (flagRead=0).
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    private void notifyChange(int match) {
        getContext().getContentResolver().notifyChange(baseUri(match), null);
        if (match >= 4) {
            // the mailbox counts come from the messages
            getContext().getContentResolver().notifyChange(baseUri(2), null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Mailbox codes 2 and 3 read the counting subquery, aliased back to Mailbox, so selections
        // and projections can name Mailbox columns as well as messageCount and unreadCount; a
        // mailbox with three messages, one with flagRead=0, yields messageCount 3 and unreadCount
        // 1.
        qb.setTables(match / 2 == 1 ? MAILBOX_WITH_COUNTS : TABLES[match / 2]);
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection, withId(uri, match, selection),
                selectionArgs, null, null, sortOrder);
        // Registered on the table URI, so a write to any row of that table, or for mailboxes any
        // message write, reaches this cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), baseUri(match));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        // For a single-row URI the id part is not used and a new row is added; the returned URI
        // carries the new row id, or -1 when the insert fails.
        long id = mHelper.getWritableDatabase().insert(TABLES[match / 2], null, values);
        notifyChange(match);
        return ContentUris.withAppendedId(baseUri(match), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        // withId limits the update to one row for single-row URIs; a table URI with a null
        // selection updates every row.
        int count = mHelper.getWritableDatabase().update(TABLES[match / 2], values,
                withId(uri, match, selection), selectionArgs);
        notifyChange(match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().delete(TABLES[match / 2],
                withId(uri, match, selection), selectionArgs);
        notifyChange(match);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
