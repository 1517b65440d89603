/*
 * Lists the scanned networks, marks the chosen one and, on the step button, hands the SSID and
 * password to the listener joined by the separator. The shown names are cut out of ssidList, and
 * the chosen SSID is kept as a plain string that is matched back to a row by name on every
 * refresh. When hosted by ConnectNetworkActivity it reads and writes that activity's select_ssid
 * and select_password, so a retry can prefill the password.
 */
package com.altemex.karrobot.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.interfaces.IConnectNetworkListener;
import com.altemex.karrobot.util.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi setup, step two: the network and its password. Arguments: "ssid_list", the scanned
 * networks as "SSID#!#type" entries, and "current_ssid", the one chosen at first. The choice ends
 * the step as SSID + SSID_PASSWORD_SEPARATOR + password, which ConnectFourFragment splits again.
 */
public class ConnectTwoFragment extends Fragment {
    /**
     * A line break: it can be part of neither an SSID nor a Wi-Fi password.
     */
    static final String SSID_PASSWORD_SEPARATOR = "\n";
    /**
     * Only the last occurrence counts as the separator, so an SSID that contains it keeps its
     * front part: "a#!#b#!#WPA" is shown as "a#!#b".
     */
    private static final String TYPE_SEPARATOR = "#!#";

    private IConnectNetworkListener listener;
    private List<String> ssidList;
    /**
     * Backing list of the adapter: updateAdapter refills it in place instead of replacing it, so
     * notifyDataSetChanged makes the adapter show the new names.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView lv_ssid;
    private TextView tv_select_ssid;
    private EditText edit_wifi_password;
    /**
     * Empty means no network chosen yet; stepEnd refuses to finish while it stays empty.
     */
    private String ssid = "";

    public void setConnectNetworkListener(IConnectNetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_two, container, false);
        tv_select_ssid = (TextView) view.findViewById(R.id.tv_select_ssid);
        edit_wifi_password = (EditText) view.findViewById(R.id.edit_wifi_password);
        lv_ssid = (ListView) view.findViewById(R.id.lv_ssid);
        lv_ssid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Bundle args = getArguments();
        if (args != null) {
            ssidList = args.getStringArrayList("ssid_list");
            String current = args.getString("current_ssid");
            // The phone reports this when it is on no network.
            if (current != null && !current.equals("<unknown ssid>")) {
                ssid = current;
            }
        }
        // Back for another try, the password typed last time for this network is offered again.
        if (getActivity() instanceof ConnectNetworkActivity) {
            ConnectNetworkActivity activity = (ConnectNetworkActivity) getActivity();
            if (ssid.equals(activity.select_ssid) && activity.select_password != null) {
                edit_wifi_password.setText(activity.select_password);
            }
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names);
        lv_ssid.setAdapter(adapter);
        lv_ssid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Picking a row replaces the chosen network and clears the password, so a password
                // typed for the earlier network is not sent with the new one.
                ssid = names.get(position);
                edit_wifi_password.setText("");
                showSelectedSsid();
            }
        });
        updateAdapter();

        view.findViewById(R.id.btn_step_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepEnd();
            }
        });
        return view;
    }

    /**
     * Shows the networks of "ssid_list" again; ConnectNetworkActivity calls it after each scan.
     */
    public void updateAdapter() {
        // The activity may call this before onCreateView has run; then the adapter and views are
        // still null and the call does nothing, and onCreateView builds the list itself with its
        // own call.
        if (adapter == null) {
            return;
        }
        names.clear();
        if (ssidList != null) {
            for (String entry : ssidList) {
                int end = entry.lastIndexOf(TYPE_SEPARATOR);
                // An entry without the separator is shown whole.
                names.add(end < 0 ? entry : entry.substring(0, end));
            }
        }
        adapter.notifyDataSetChanged();
        showSelectedSsid();
    }

    private void showSelectedSsid() {
        tv_select_ssid.setText(getString(R.string.wifi_selected, ssid));
        // If the chosen SSID is not among the scanned names, no row is checked, but the label
        // above still names it and it can still be sent.
        int position = names.indexOf(ssid);
        if (position >= 0) {
            lv_ssid.setItemChecked(position, true);
        } else {
            lv_ssid.clearChoices();
        }
    }

    private void stepEnd() {
        if (TextUtils.isEmpty(ssid)) {
            Toaster.showShortToast(getActivity(), R.string.wifi_choose_network);
            return;
        }
        String password = edit_wifi_password.getText().toString();
        if (getActivity() instanceof ConnectNetworkActivity) {
            ConnectNetworkActivity activity = (ConnectNetworkActivity) getActivity();
            activity.select_ssid = ssid;
            activity.select_password = password;
            activity.hideKeyboard();
        }
        if (listener != null) {
            // Example: network "Home" with password "abc123" is sent as "Home\nabc123"; an empty
            // password still gives "Home\n".
            listener.stepTwoEnd(ssid + SSID_PASSWORD_SEPARATOR + password);
        }
    }
}
