package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.util.ImageLoaderUtils;
import com.altemex.karrobot.view.CircleImageView;

/**
 * The device's name and cover, opened from DeviceInfoActivity with the extras "udid", "dAppkey",
 * "user_name" (the nickname, when it has one) and "user_avatar" (the cover's URL). For now it only
 * shows them; nothing is changed, so the caller gets no RESULT_OK.
 */
public class DeviceDetailInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into rl_body directly, so that the layout keeps its own width and height.
        getLayoutInflater().inflate(R.layout.layout_device_summary, (RelativeLayout) findViewById(R.id.rl_body));
        setTitle(getString(R.string.device_detail_info));
        String udid = getIntent().getStringExtra("udid");
        String name = getIntent().getStringExtra("user_name");
        String avatar = getIntent().getStringExtra("user_avatar");
        // Like DeviceInfoActivity, the udid stands in for a missing nickname.
        TextView tv_device_name = (TextView) findViewById(R.id.tv_device_name);
        tv_device_name.setText(TextUtils.isEmpty(name) ? udid : name);
        tv_device_name.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_device_udid)).setText(getString(R.string.device_udid, udid == null ? "" : udid));
        if (!TextUtils.isEmpty(avatar)) {
            CircleImageView img_device_avatar = (CircleImageView) findViewById(R.id.img_device_avatar);
            img_device_avatar.setVisibility(View.VISIBLE);
            ImageLoaderUtils.getInstance().getImgFromNetByUrl(avatar, img_device_avatar, R.drawable.icon_avatar1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
