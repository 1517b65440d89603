/*
 * Stores account and device values in Android preferences in two ways. An instance wraps any named
 * preferences file for plain string keys, while the static methods use fixed keys in the PREF_NAME
 * file through prefs, get and set, which SharedPreferencesUtils also calls. Strings are written
 * with commit, which finishes before the call returns; the time difference uses apply, which
 * writes in the background.
 */
package com.altemex.unikar.karlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Account and device values kept in the "karrobot_shared" preferences. Getters give "" when
 * nothing is stored.
 */
public class SharedPreferencesHelper {
    public static final String PREF_NAME = "karrobot_shared";
    private static final String KEY_UDID = "udid";
    private static final String KEY_DEVICE_APPKEY = "dAppkey";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_LAST_KAR_ACCOUNT = "last_kar_account";
    private static final String KEY_TIME_DIFFERENCE = "time_difference";

    private final SharedPreferences preferences;

    /**
     * Using the application context keeps the helper from holding on to a shorter-lived context
     * such as an activity.
     */
    private SharedPreferencesHelper(Context context, String name) {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new helper on every call; nothing is cached here.
     */
    public static SharedPreferencesHelper getInstance(Context context, String name) {
        return new SharedPreferencesHelper(context, name);
    }

    public void saveStringValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getStringValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    static String get(Context context, String key) {
        // The null check keeps every static string getter from returning null.
        String value = prefs(context).getString(key, "");
        return value == null ? "" : value;
    }

    static void set(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getUdId(Context context) {
        return get(context, KEY_UDID);
    }

    public static void setUdId(Context context, String udid) {
        set(context, KEY_UDID, udid);
    }

    public static String getDeviceAppkey(Context context) {
        return get(context, KEY_DEVICE_APPKEY);
    }

    public static void setDeviceAppkey(Context context, String appkey) {
        set(context, KEY_DEVICE_APPKEY, appkey);
    }

    public static String getAccessToken(Context context) {
        return get(context, KEY_ACCESS_TOKEN);
    }

    public static void setAccessToken(Context context, String token) {
        set(context, KEY_ACCESS_TOKEN, token);
    }

    public static String getAccountId(Context context) {
        return get(context, KEY_ACCOUNT_ID);
    }

    public static void setAccountId(Context context, String accountId) {
        set(context, KEY_ACCOUNT_ID, accountId);
    }

    public static String getLastKarAccount(Context context) {
        return get(context, KEY_LAST_KAR_ACCOUNT);
    }

    public static void setLastKarAccount(Context context, String account) {
        set(context, KEY_LAST_KAR_ACCOUNT, account);
    }

    /**
     * Local clock minus server clock in milliseconds, as last seen in a server answer (0 if none).
     */
    public static long getTimeDifference(Context context) {
        // Example: a local clock at 5000 ms and a server clock at 4000 ms store 1000, so server
        // time is local time minus this value.
        return prefs(context).getLong(KEY_TIME_DIFFERENCE, 0L);
    }

    public static void setTimeDifference(Context context, long difference) {
        // After apply, a read in this process sees the new value at once, even before it reaches
        // disk.
        prefs(context).edit().putLong(KEY_TIME_DIFFERENCE, difference).apply();
    }
}
