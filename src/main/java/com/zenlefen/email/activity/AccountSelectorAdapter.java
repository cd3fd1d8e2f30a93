/*
 * Builds the rows of the drawer's account list and draws each as one line of text. createLoader
 * queries every account ordered by _id. When at least two come back, it stacks a one-row
 * MatrixCursor holding the combined-view id and its label in front of them through a MergeCursor.
 * The adapter starts with no cursor, so it shows no rows until a loaded one is swapped in.
 * getAccountId maps a row position to an id, and bindView reads the shared static current-account
 * id and contacts flag each time a row is drawn.
 */
package com.zenlefen.email.activity;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.fragment.DrawerFragment;
import com.melbetra.seedmail.provider.SDAccount;

/**
 * The drawer's account list: the unified row first when there are two or more accounts, then
 * each account. The current account's row is bold unless contacts is shown.
 */
public class AccountSelectorAdapter extends CursorAdapter {
    /**
     * Column order matters: getAccountId and bindView read index 0 as the id and index 1 as the
     * name, and the unified MatrixCursor reuses these columns so MergeCursor can stack both
     * cursors.
     */
    private static final String[] PROJECTION = {"_id", "displayName"};

    /** The loaded rows, a MergeCursor of the unified row and the accounts. */
    public static class CursorWithExtras extends CursorWrapper {
        CursorWithExtras(Cursor cursor) {
            super(cursor);
        }
    }

    public AccountSelectorAdapter(Context context) {
        super(context, null, 0);
    }

    public static Loader<Cursor> createLoader(final Context context, long accountId, long mailboxId) {
        return new CursorLoader(context, Account.CONTENT_URI, PROJECTION, null, null, "_id") {
            @Override
            public Cursor loadInBackground() {
                Cursor accounts = super.loadInBackground();
                MatrixCursor unified = new MatrixCursor(PROJECTION);
                // With zero or one account the MatrixCursor stays empty but still joins the merge,
                // so position 0 is the first account. Example: three accounts give four rows, and
                // position 0 is the combined view.
                if (accounts.getCount() >= 2) {
                    unified.addRow(new Object[] {Account.ACCOUNT_ID_COMBINED_VIEW,
                            context.getString(R.string.slidingmenu_function_Unifield)});
                }
                return new CursorWithExtras(new MergeCursor(new Cursor[] {unified, accounts}));
            }
        };
    }

    public long getAccountId(int position) {
        // getItem moves the adapter's cursor to position and returns it, so column 0 is that row's
        // _id, or the combined-view id at position 0 when the unified row is present.
        return ((Cursor) getItem(position)).getLong(0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView name = (TextView) view;
        name.setText(cursor.getString(1));
        // The check reads static state on every bind, so the bold row only moves once the list is
        // rebound after that state changes.
        boolean current = cursor.getLong(0) == SDAccount.mCurrentAccountId && !DrawerFragment.contactsSelected;
        name.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }
}
