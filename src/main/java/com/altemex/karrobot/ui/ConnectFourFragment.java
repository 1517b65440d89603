package com.altemex.karrobot.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.interfaces.IConnectNetworkListener;
import com.altemex.unikar.karlibrary.xconfig.WifiMessage;
import com.altemex.unikar.karlibrary.xconfig.WifiMessageSender;
import com.common.Config;

/**
 * Wi-Fi setup, step four: the network chosen in step two (argument "ssid_and_password", as
 * ConnectTwoFragment joins it) goes to the robot, and the step ends when the robot answers or the
 * time limit passes. The robot shares the app's secret (Config.APP_SECRET), which encrypts the
 * SSID and password.
 */
public class ConnectFourFragment extends Fragment {
    /**
     * How long the credentials are offered to the robot before the step ends.
     */
    private static final long SEND_TIME_LIMIT_MS = 30 * 1000;

    private IConnectNetworkListener listener;
    private final Handler handler = new Handler();
    private String ssid = "";
    private String password = "";
    private WifiMessageSender sender;
    private boolean ended;

    private final Runnable sendEnd = new Runnable() {
        @Override
        public void run() {
            stopSending();
            if (!ended && listener != null) {
                ended = true;
                listener.stepFourEnd();
            }
        }
    };

    public void setConnectNetworkListener(IConnectNetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getArguments() == null ? null : getArguments().getString("ssid_and_password");
        if (data != null) {
            int split = data.indexOf(ConnectTwoFragment.SSID_PASSWORD_SEPARATOR);
            ssid = split < 0 ? data : data.substring(0, split);
            password = split < 0 ? "" : data.substring(split + ConnectTwoFragment.SSID_PASSWORD_SEPARATOR.length());
        }
        sendToRobot(ssid, password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_four, container, false);
        ((TextView) view.findViewById(R.id.tv_sending)).setText(getString(R.string.connect_four_sending, ssid));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(sendEnd);
        stopSending();
    }

    /**
     * Offers the network to the robot as WifiMessage packets until it answers or
     * SEND_TIME_LIMIT_MS passes; either ends the step.
     */
    private void sendToRobot(String ssid, String password) {
        handler.postDelayed(sendEnd, SEND_TIME_LIMIT_MS);
        try {
            sender = new WifiMessageSender(new WifiMessage(password, ssid, Config.APP_SECRET));
            sender.start(new WifiMessageSender.Listener() {
                @Override
                public void onRobotAnswered() {
                    handler.removeCallbacks(sendEnd);
                    handler.post(sendEnd);
                }
            });
        } catch (Exception e) {
            Log.e("ConnectFourFragment", "cannot send to the robot", e);
            handler.post(sendEnd);
        }
    }

    private void stopSending() {
        if (sender != null) {
            sender.stop();
        }
    }
}
