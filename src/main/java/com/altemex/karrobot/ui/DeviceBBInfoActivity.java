/*
 * Asks the server for the child profile of the device by the udid the base activity holds, and
 * shows the answer as one formatted text, or a no-data text when the answer has no "baby" object.
 */
package com.altemex.karrobot.ui;

import android.os.Bundle;

import com.altemex.hazhirobot.R;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;

import org.json.JSONObject;

/**
 * The child profile kept for a device, opened from DeviceInfoActivity with the extras "udid" and
 * "dAppkey".
 */
public class DeviceBBInfoActivity extends SummaryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.device_bb_info));
        HttpUtils.getBabyInfo(udid, this, "baby_info", callBack);
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        JSONObject baby = answer.optJSONObject("baby");
        if (baby == null) {
            show(getString(R.string.no_data));
        } else {
            // optString gives an empty string for a missing field, so a partial profile is still
            // shown, with blanks.
            show(getString(R.string.baby_info, baby.optString("name"), baby.optString("sex"),
                    baby.optString("birthday")));
        }
    }
}
