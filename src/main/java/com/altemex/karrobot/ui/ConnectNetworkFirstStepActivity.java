/*
 * Shows a preparation page inside the base layout's body and opens ConnectNetworkActivity for the
 * network setup under request code 1000. Only result 1001 from that request is acted on: the
 * "edit_udid" extra is copied into a fresh intent, that intent is returned with the same code, and
 * this screen closes, so the caller gets the added device as if it came from here. Any other
 * result, including a plain back from the setup, leaves this screen open on its page.
 */
package com.altemex.karrobot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.altemex.hazhirobot.R;

/**
 * What to prepare before the Wi-Fi setup, and the way into ConnectNetworkActivity. A device added
 * there (result 1001 with "edit_udid") is handed on to this screen's caller as the same result.
 */
public class ConnectNetworkFirstStepActivity extends BaseActivity {
    /**
     * Request code for ConnectNetworkActivity; onActivityResult matches on it so results of any
     * other request are ignored.
     */
    private static final int CONNECT_NETWORK = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RelativeLayout) findViewById(R.id.rl_body)).addView(
                getLayoutInflater().inflate(R.layout.activity_connect_network_first_step, null),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(getString(R.string.connect_network));
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            startActivityForResult(new Intent(this, ConnectNetworkActivity.class), CONNECT_NETWORK);
            rightToLeft();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CONNECT_NETWORK && resultCode == 1001) {
            Intent intent = new Intent();
            // Without data the result is still 1001, only with no udid extra in it.
            if (data != null) {
                intent.putExtra("edit_udid", data.getStringExtra("edit_udid"));
            }
            setResult(1001, intent);
            finish();
            leftToRight();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
