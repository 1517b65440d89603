package com.altemex.karrobot.ui;

import android.os.Bundle;

import com.altemex.hazhirobot.R;

/**
 * Adds a robot to the account after its Wi-Fi setup, opened by ConnectNetworkActivity for a result
 * (1001 or 1002 with "edit_udid" reloads the device list). For now only its title; it returns no
 * result yet.
 */
public class AddDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.add_device_title));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
