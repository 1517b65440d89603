package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.util.ImageLoaderUtils;
import com.altemex.karrobot.view.CircleImageView;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;

import org.json.JSONObject;

/**
 * The device's name and cover, opened from DeviceInfoActivity with the extras "udid", "dAppkey",
 * "user_name" (the nickname, when it has one) and "user_avatar" (the cover's URL). Saving the name
 * returns RESULT_OK once the server has it.
 */
public class DeviceDetailInfoActivity extends SummaryActivity {
    private EditText edit_device_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.device_detail_info));
        String name = getIntent().getStringExtra("user_name");
        String avatar = getIntent().getStringExtra("user_avatar");
        // Like DeviceInfoActivity, the udid stands in for a missing nickname.
        edit_device_name = (EditText) findViewById(R.id.edit_device_name);
        edit_device_name.setText(TextUtils.isEmpty(name) ? udid : name);
        edit_device_name.setVisibility(View.VISIBLE);
        CircleImageView img_device_avatar = (CircleImageView) findViewById(R.id.img_device_avatar);
        img_device_avatar.setVisibility(View.VISIBLE);
        ImageLoaderUtils.getInstance().getImgFromNetByUrl(avatar, img_device_avatar, R.drawable.icon_avatar1);
        findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("udid", udid);
            params.put("nickName", edit_device_name.getText().toString().trim());
            HttpUtils.updateDeviceInfo(params, this, "edit_device_detail", callBack);
        }
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        setResult(RESULT_OK);
        finish();
        leftToRight();
    }
}
