package com.altemex.unikar.karlibrary.util;

import android.content.Context;

/**
 * Cached device lists and voice choices, in the "karrobot_shared" preferences. Getters give ""
 * when nothing is stored.
 */
public class SharedPreferencesUtils {
    private static final String KEY_USER_UDID = "user_udid";
    private static final String KEY_DEVICE_STATUS = "device_status";
    private static final String KEY_TTS_FUNCTION = "tts_function_";
    private static final String KEY_TTS_ID = "tts_id";
    private static final String KEY_TTS_CODE = "tts_code";
    private static final String KEY_TTS_NAME = "tts_name";

    /**
     * JSON list of the account's devices (DeviceUniqueInfo).
     */
    public static String getUserUdid(Context context) {
        return SharedPreferencesHelper.get(context, KEY_USER_UDID);
    }

    public static void setUserUdid(Context context, String json) {
        SharedPreferencesHelper.set(context, KEY_USER_UDID, json);
    }

    /**
     * JSON list of the devices' last play/online status.
     */
    public static String getDeviceStatus(Context context) {
        return SharedPreferencesHelper.get(context, KEY_DEVICE_STATUS);
    }

    public static void setDeviceStatus(Context context, String json) {
        SharedPreferencesHelper.set(context, KEY_DEVICE_STATUS, json);
    }

    /**
     * Whether the robot voice entry is still new for this account (true until it is opened).
     */
    public static boolean isTTSFuction(Context context, String accountId) {
        return SharedPreferencesHelper.prefs(context).getBoolean(KEY_TTS_FUNCTION + accountId, true);
    }

    public static void setTTSFuctionState(Context context, boolean state, String accountId) {
        SharedPreferencesHelper.prefs(context).edit().putBoolean(KEY_TTS_FUNCTION + accountId, state).commit();
    }

    public static String getTTSId(Context context) {
        return SharedPreferencesHelper.get(context, KEY_TTS_ID);
    }

    public static void setTTSId(Context context, String id) {
        SharedPreferencesHelper.set(context, KEY_TTS_ID, id);
    }

    public static void setTTSCode(Context context, String code) {
        SharedPreferencesHelper.set(context, KEY_TTS_CODE, code);
    }

    public static String getTTSName(Context context) {
        return SharedPreferencesHelper.get(context, KEY_TTS_NAME);
    }

    public static void setTTSName(Context context, String name) {
        SharedPreferencesHelper.set(context, KEY_TTS_NAME, name);
    }
}
