/*
 * Copies the account table into private shared preferences, replacing the previous copy in one
 * commit. Each row becomes a JSON object mapping every column name to its value as text, stored
 * under that row's id.
 */
package com.zenlefen.email.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a copy of the account rows in the "AccountBackup" preferences, one JSON object per id.
 */
public class AccountBackupRestore {

    public static void backup(Context context) {
        // Cleared first, so accounts deleted since the last backup drop out when the edit is
        // committed.
        SharedPreferences.Editor editor =
                context.getSharedPreferences("AccountBackup", Context.MODE_PRIVATE).edit().clear();
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI, null, null, null, null);
        try {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                editor.putString(row.get(Account.ID), new JSONObject(row).toString());
            }
        } finally {
            c.close();
        }
        editor.commit();
    }
}
