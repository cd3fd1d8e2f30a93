package com.melbetra.seedmail.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to one SharedPreferences file at a time: init_SP_Instance picks the file that
 * the getters and setters after it use.
 */
public class MySharedPreferences {
    private static SharedPreferences sPreferences;

    public static void init_SP_Instance(Context context, String name) {
        sPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean get_Boolean(String key, boolean defValue) {
        return sPreferences.getBoolean(key, defValue);
    }

    public static void put_Boolean(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).commit();
    }

    public static int get_Int(String key, int defValue) {
        return sPreferences.getInt(key, defValue);
    }

    public static String get_String(String key, String defValue) {
        return sPreferences.getString(key, defValue);
    }

    public static void put_String(String key, String value) {
        sPreferences.edit().putString(key, value).commit();
    }
}
