/*
 * Requests the device's alarms with the inherited callBack under the tag "alarms", then turns the
 * answer's "alarms" array into text for show.
 */
package com.altemex.karrobot.ui;

import android.os.Bundle;

import com.altemex.hazhirobot.R;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alarm clocks of a device, opened from DeviceInfoActivity with the extra "udid": one line
 * each, time and label.
 */
public class AlarmClockMgActivity extends SummaryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.alarm_clock_mg));
        HttpUtils.getAlarms(udid, this, "alarms", callBack);
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // getJSONArray throws JSONException when the key is missing or not an array, and this
        // method passes that exception on.
        JSONArray alarms = answer.getJSONArray("alarms");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            // A newline goes only between entries, and optString gives "" for a missing field, so
            // two alarms give two lines like "07:00  label".
            text.append(i == 0 ? "" : "\n").append(alarm.optString("time")).append("  ").append(alarm.optString("label"));
        }
        // An empty array shows the no_data text instead of an empty screen.
        show(alarms.length() == 0 ? getString(R.string.no_data) : text.toString());
    }
}
