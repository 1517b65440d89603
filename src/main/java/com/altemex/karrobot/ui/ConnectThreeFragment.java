package com.altemex.karrobot.ui;

import com.altemex.hazhirobot.R;

/**
 * Wi-Fi setup, step three: the robot is put into its network setup mode.
 */
public class ConnectThreeFragment extends ConnectOneFragment {

    @Override
    protected int tips() {
        return R.string.connect_three_tips;
    }

    @Override
    protected int button() {
        return R.string.connect_three_button;
    }

    @Override
    protected void stepEnd() {
        listener.stepThreeEnd();
    }
}
