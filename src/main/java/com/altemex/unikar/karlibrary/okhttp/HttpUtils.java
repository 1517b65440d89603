/*
 * Builds the signed requests for the account, device, voice and media endpoints. Each public
 * method fills an insertion-ordered map, mostly starting from accountData, and then calls post
 * with its path. post turns the map values into the signature list in that same order, attaches
 * the signature to a TCL header and sends header and data through the shared OkHttpUtils instance.
 * Because the signature follows the order of the values, adding, removing or reordering a put
 * changes what is signed. The login, register, password reset and token calls carry no stored
 * account data.
 */
package com.altemex.unikar.karlibrary.okhttp;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.altemex.unikar.karlibrary.model.DeviceUniqueInfo;
import com.altemex.unikar.karlibrary.model.TCL;
import com.altemex.unikar.karlibrary.util.JsonParseUtil;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.altemex.unikar.karlibrary.util.SignatureUtil;
import com.altemex.unikar.karlibrary.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account, device and media calls. Each one POSTs the form field reportJsonStr =
 * {"tcl": {...signed header...}, "data": {...}} to BASE_URL + its path; the answer text reaches
 * the callback's onResponse.
 */
public class HttpUtils {
    /**
     * Each path below is appended to this text unchanged, so every path starts with a slash and
     * the base must not end with one.
     */
    public static final String BASE_URL = "http://api.example";

    /**
     * phone is put before password, so post signs them in that order: the list is phone, then
     * password.
     */
    public static void login(Context context, Object tag, String phone, String password,
                             OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("phone", phone);
        data.put("password", password);
        post(context, tag, "/user/login", data, callBack);
    }

    /**
     * Same two fields as login, posted to the register path; no stored token goes along.
     */
    public static void register(Context context, Object tag, String phone, String password,
                                OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("phone", phone);
        data.put("password", password);
        post(context, tag, "/user/register", data, callBack);
    }

    /**
     * Sends the phone with the new password; like login, no stored token is sent.
     */
    public static void resetPassword(Context context, Object tag, String phone, String password,
                                     OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("phone", phone);
        data.put("password", password);
        post(context, tag, "/user/resetPassword", data, callBack);
    }

    /**
     * Exchanges flushToken for a new access token; the answer reaches the callback as raw text,
     * and nothing here stores the token.
     */
    public static void getAccessToken(String flushToken, Context context, Object tag,
                                      OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("flushToken", flushToken);
        post(context, tag, "/user/accessToken", data, callBack);
    }

    /**
     * Uses the access token passed in, not the stored one; the signed order is accessToken, then
     * phone.
     */
    public static void getKar(String accessToken, String phone, Context context, Object tag,
                              OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("accessToken", accessToken);
        data.put("phone", phone);
        post(context, tag, "/kar/get", data, callBack);
    }

    /**
     * Also uses the token passed in rather than the stored token; the signature covers that token
     * only.
     */
    public static void queryKar(String accessToken, Context context, Object tag,
                                OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("accessToken", accessToken);
        post(context, tag, "/kar/query", data, callBack);
    }

    /**
     * Sends only the stored token and account, so the signature covers those two values.
     */
    public static void getUserInfo(Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        post(context, tag, "/user/info", accountData(context), callBack);
    }

    /**
     * Same two account fields as getUserInfo, sent to the bound-devices path.
     */
    public static void getMyBindDevice(Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        post(context, tag, "/device/bound", accountData(context), callBack);
    }

    /**
     * devices is not text, so post signs it as its JSON array text, after the token and the
     * account.
     */
    public static void getDeviceInfoNew(Context context, Object tag, List<DeviceUniqueInfo> devices,
                                        OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = accountData(context);
        data.put("devices", devices);
        post(context, tag, "/device/info", data, callBack);
    }

    /**
     * Online, battery, SD card, sleep time and voice of each device.
     */
    public static void getDeviceStatusNew(Context context, Object tag, List<DeviceUniqueInfo> devices,
                                          OkHttpUtils.OkCallBack callBack) {
        // Same body and signing as getDeviceInfoNew; only the path differs.
        Map<String, Object> data = accountData(context);
        data.put("devices", devices);
        post(context, tag, "/device/status", data, callBack);
    }

    /**
     * Online and playing state of each device.
     */
    public static void queryDeviceStatusNew(Context context, List<DeviceUniqueInfo> devices, Object tag,
                                            OkHttpUtils.OkCallBack callBack) {
        // Same body again; note that the device list comes before tag in this method's arguments.
        Map<String, Object> data = accountData(context);
        data.put("devices", devices);
        post(context, tag, "/device/playStatus", data, callBack);
    }

    /**
     * params: udid and the fields to change (nickName).
     */
    public static void updateDeviceInfo(Map<String, String> params, Context context, Object tag,
                                        OkHttpUtils.OkCallBack callBack) {
        // putAll adds params after the account fields, in the iteration order of params, and that
        // is the signed order. If params repeats accessToken or karAccount, its value replaces the
        // stored one but keeps the earlier position.
        Map<String, Object> data = accountData(context);
        data.putAll(params);
        post(context, tag, "/device/update", data, callBack);
    }

    /**
     * Posts the udid to the unbind path with the stored account; the signed order is token,
     * account, udid.
     */
    public static void geUbindDevice(String udid, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        post(context, tag, "/device/unbind", data, callBack);
    }

    /**
     * time goes into the map boxed as an Integer, so post signs its JSON text instead of passing a
     * String.
     */
    public static void setDeviceSleepTime(String udid, int time, Context context, Object tag,
                                          OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        data.put("sleepTime", time);
        post(context, tag, "/device/sleepTime", data, callBack);
    }

    /**
     * Signed order is token, account, udid.
     */
    public static void getPronList(String udid, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        post(context, tag, "/tts/pronList", data, callBack);
    }

    /**
     * pronPersonId is an int, so, like sleepTime, it is signed as JSON text after the udid.
     */
    public static void setPronList(String udid, Context context, Object tag, int pronPersonId,
                                   OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        data.put("pronPersonId", pronPersonId);
        post(context, tag, "/tts/setPron", data, callBack);
    }

    /**
     * The answer text has the MediaUrlBean shape; decoding its url is left to the callback.
     */
    public static void getMediaUrl(String id, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = accountData(context);
        data.put("id", id);
        post(context, tag, "/media/url", data, callBack);
    }

    /**
     * Stored access token and kar account, the keys the server finds the account by.
     */
    private static Map<String, Object> accountData(Context context) {
        // The LinkedHashMap keeps accessToken before karAccount, the order post signs them in;
        // callers add their own fields after these two.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        // Both values are read from SharedPreferencesHelper on every call, so a token saved after
        // login is used by the next request.
        data.put("accessToken", SharedPreferencesHelper.getAccessToken(context));
        data.put("karAccount", SharedPreferencesHelper.getAccountId(context));
        return data;
    }

    /**
     * Signs the data values in order (a non-text value as its JSON) and posts.
     */
    private static void post(Context context, Object tag, String path, Map<String, Object> data,
                             OkHttpUtils.OkCallBack callBack) {
        // Builds the header from the context; its signature is filled in only after the values
        // below are gathered.
        TCL tcl = Utils.constructionTcl(context);
        List<String> signParamList = new ArrayList<String>();
        // Walks data.values() in insertion order. A null or String value goes in as it is; any
        // other value (a list or a number) goes in as JsonParseUtil's JSON text. For
        // setDeviceSleepTime the list is token, account, udid, then the JSON of time.
        for (Object value : data.values()) {
            signParamList.add(value == null || value instanceof String ? (String) value
                    : JsonParseUtil.object2Json(value));
        }
        // Must happen before the JSON text is built below; tcl is put into postData by reference,
        // so the signature is in place when it is serialized.
        tcl.setSignature(SignatureUtil.getSignature(tcl, signParamList));
        // A LinkedHashMap, so tcl comes before data in the JSON text.
        Map<String, Object> postData = new LinkedHashMap<String, Object>();
        postData.put("tcl", tcl);
        postData.put("data", data);
        // The whole request travels as this one form field.
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        // tag lets the caller cancel the call through OkHttpUtils.cancelTag; context lets
        // OkHttpUtils store the clock offset taken from the answer's Date header.
        OkHttpUtils.getInstance().postAsyn(context, tag, BASE_URL + path, params, callBack);
    }

    /**
     * Binds the robot udid to the logged-in account.
     */
    public static void bindDevice(String udid, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        // Signed order is token, account, udid, the same as unbinding.
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        post(context, tag, "/device/bind", data, callBack);
    }

    /**
     * The stories of one list: "recommend", "collection" (the account's) or "history" (what the
     * account played, latest first).
     */
    public static void getStories(String list, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        // list goes into the path as given, so "recommend" gives /media/recommend; nothing here
        // checks the value.
        post(context, tag, "/media/" + list, accountData(context), callBack);
    }

    /**
     * The stories whose title holds keyword.
     */
    public static void searchStories(String keyword, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        // keyword is signed as text after the token and the account.
        Map<String, Object> data = accountData(context);
        data.put("keyword", keyword);
        post(context, tag, "/media/search", data, callBack);
    }

    /**
     * The child profile kept for the device.
     */
    public static void getBabyInfo(String udid, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        // Signed order is token, account, udid.
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        post(context, tag, "/device/baby", data, callBack);
    }

    /**
     * The accounts bound to the device.
     */
    public static void getBindUsers(String udid, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        // Same body as getBabyInfo, sent to the users path.
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        post(context, tag, "/device/users", data, callBack);
    }

    /**
     * Same body again, sent to the alarms path.
     */
    public static void getAlarms(String udid, Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        Map<String, Object> data = accountData(context);
        data.put("udid", udid);
        post(context, tag, "/device/alarms", data, callBack);
    }

    /**
     * Sends an empty data map, so the signature covers no values and no token goes along.
     */
    public static void getHelp(Context context, Object tag, OkHttpUtils.OkCallBack callBack) {
        post(context, tag, "/app/help", new LinkedHashMap<String, Object>(), callBack);
    }

}
