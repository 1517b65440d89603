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
 * Wi-Fi setup, step three: the robot is put into its network setup mode.
 */
public class ConnectThreeFragment extends Fragment {
    private IConnectNetworkListener listener;

    public void setConnectNetworkListener(IConnectNetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_step, container, false);
        ((TextView) view.findViewById(R.id.tv_step_tips)).setText(R.string.connect_three_tips);
        Button btn_step_done = (Button) view.findViewById(R.id.btn_step_done);
        btn_step_done.setText(R.string.connect_three_button);
        btn_step_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.stepThreeEnd();
                }
            }
        });
        return view;
    }
}
