package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.altemex.hazhirobot.R;

/**
 * Help with setting up and using the robot, opened from the Wi-Fi setup and device screens.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RelativeLayout) findViewById(R.id.rl_body)).addView(
                getLayoutInflater().inflate(R.layout.activity_help, null),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(getString(R.string.need_help));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
