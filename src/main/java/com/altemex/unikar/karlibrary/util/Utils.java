package com.altemex.unikar.karlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.altemex.unikar.karlibrary.model.TCL;
import com.common.Config;

import java.util.UUID;

public class Utils {
    private static final String KEY_PHONE_ID = "phone_id";

    /**
     * The phone's ANDROID_ID, or else a random id made once and kept in the preferences.
     */
    public static String getPhoneID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences(SharedPreferencesHelper.PREF_NAME, Context.MODE_PRIVATE);
        id = sp.getString(KEY_PHONE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_PHONE_ID, id).commit();
        }
        return id;
    }

    /**
     * A request header with the app key, this phone's id and the current time; the caller signs it.
     */
    public static TCL constructionTcl(Context context) {
        return new TCL(Config.APP_KEY, getPhoneID(context), String.valueOf(System.currentTimeMillis()));
    }
}
