/*
 * Stores and reads the id of the account used last, in one private SharedPreferences file.
 */
package com.zenlefen.email;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings: the account used last.
 */
public class Preferences {
    private final SharedPreferences mSharedPreferences;

    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
    }

    public static Preferences getPreferences(Context context) {
        // Each call makes a new wrapper; every wrapper reads and writes the same named file.
        return new Preferences(context);
    }

    public void setLastUsedAccountId(long accountId) {
        // commit writes synchronously, so the value is on disk before the call returns.
        mSharedPreferences.edit().putLong("lastUsedAccountId", accountId).commit();
    }

    /** The account used last, or -1. */
    public long getLastUsedAccountId() {
        return mSharedPreferences.getLong("lastUsedAccountId", -1);
    }
}
