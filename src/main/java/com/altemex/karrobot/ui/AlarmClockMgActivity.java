package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;

/**
 * The alarm clocks of a device, opened from DeviceInfoActivity with the extra "udid". For now it
 * shows which device it is for.
 */
public class AlarmClockMgActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into rl_body directly, so that the layout keeps its own width and height.
        getLayoutInflater().inflate(R.layout.layout_device_summary, (RelativeLayout) findViewById(R.id.rl_body));
        setTitle(getString(R.string.alarm_clock_mg));
        String udid = getIntent().getStringExtra("udid");
        ((TextView) findViewById(R.id.tv_device_udid)).setText(getString(R.string.device_udid, udid == null ? "" : udid));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
