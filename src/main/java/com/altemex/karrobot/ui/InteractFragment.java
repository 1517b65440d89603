package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.altemex.hazhirobot.R;
import com.altemex.lib.push.CommonPushManager;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.google.gson.JsonObject;

/**
 * The interact tab of HomeActivity: a line of text sent to the current robot through the push
 * channel, as {"udid": the current robot, "text": the line}.
 */
public class InteractFragment extends BaseFragment {
    private EditText edit_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interact, container, false);
        edit_text = (EditText) view.findViewById(R.id.edit_interact);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String text = edit_text.getText().toString().trim();
        String udid = SharedPreferencesHelper.getUdId(getActivity());
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (TextUtils.isEmpty(udid)) {
            Toast.makeText(getActivity(), R.string.interact_no_device, Toast.LENGTH_SHORT).show();
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("udid", udid);
        data.addProperty("text", text);
        // Only the MQTT channel carries messages up; on HMS there is none.
        if (CommonPushManager.getInstance().sendData(data.toString())) {
            edit_text.setText("");
            Toast.makeText(getActivity(), R.string.interact_sent, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.interact_send_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
