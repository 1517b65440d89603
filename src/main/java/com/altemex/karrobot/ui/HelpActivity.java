package com.altemex.karrobot.ui;

import android.os.Bundle;

import com.altemex.hazhirobot.R;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;

import org.json.JSONObject;

/**
 * Help with setting up and using the robot, opened from the Wi-Fi setup and device screens; the
 * text comes from the server.
 */
public class HelpActivity extends SummaryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.need_help));
        HttpUtils.getHelp(this, "help", callBack);
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        show(answer.optString("text"));
    }
}
