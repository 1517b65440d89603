/*
 * Base for the one-button setup steps. The tip text, the button label and the listener call made
 * on the tap come from tips(), button() and stepEnd(), which subclasses override to reuse this
 * layout for other steps. The listener has to be set before the tap; while it is null the tap does
 * nothing.
 */
package com.altemex.karrobot.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.interfaces.IConnectNetworkListener;

/**
 * Wi-Fi setup, step one: the phone must be on the 2.4 GHz Wi-Fi the robot is to use.
 */
public class ConnectOneFragment extends Fragment {
    /**
     * Protected so that a subclass's stepEnd can call its own step method on it.
     */
    protected IConnectNetworkListener listener;

    public void setConnectNetworkListener(IConnectNetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_step, container, false);
        ((TextView) view.findViewById(R.id.tv_step_tips)).setText(tips());
        Button btn_step_done = (Button) view.findViewById(R.id.btn_step_done);
        btn_step_done.setText(button());
        btn_step_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stepEnd calls the listener without a check of its own, so this guard also covers
                // every override of it.
                if (listener != null) {
                    stepEnd();
                }
            }
        });
        return view;
    }

    protected int tips() {
        return R.string.connect_one_tips;
    }

    protected int button() {
        return R.string.connect_one_button;
    }

    protected void stepEnd() {
        listener.stepOneEnd();
    }
}
