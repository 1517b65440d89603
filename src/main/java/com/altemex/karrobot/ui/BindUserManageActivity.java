/*
 * Requests the accounts bound to the device with the inherited callBack under the tag
 * "bind_users", then turns the answer's "users" array into text for show.
 */
package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.altemex.hazhirobot.R;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts bound to a device, opened from DeviceInfoActivity with the extras "udid" and
 * "dAppkey": one line each, nickname and phone.
 */
public class BindUserManageActivity extends SummaryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.bind_user_manage));
        HttpUtils.getBindUsers(udid, this, "bind_users", callBack);
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        JSONArray users = answer.getJSONArray("users");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String phone = user.optString("phone");
            String name = user.optString("nickName");
            // An empty nickname shows only the phone; otherwise the nickname and the phone are
            // joined by two spaces, for example "name  phone".
            text.append(i == 0 ? "" : "\n").append(TextUtils.isEmpty(name) ? phone : name + "  " + phone);
        }
        // Unlike the alarm screen, an empty users array shows empty text.
        show(text.toString());
    }
}
