/*
 * Tests the robot Wi-Fi setup with Robolectric. One test refuses the location permission and
 * expects ConnectNetworkActivity to close; the other takes a new account from Home's device list
 * through the first-step screen, the step fragments, two sends to the robot and the add-device
 * screen, then relays result 1001 back up to Home. Steps are fragments looked up by container
 * after idling the main looper, and what the robot received is read from StandInServer's robotWifi
 * state. Each action is followed by a wait for its visible effect, because answers arrive
 * asynchronously.
 */
package com.altemex.karrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.Session;
import com.altemex.karrobot.Wait;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

/**
 * Both tests share StandInServer's singleton state, so the second one creates its own account and
 * udid to stay apart from other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectNetworkTest {
    /**
     * Its shadow supplies the latest popup window and the granted permissions used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = StandInServer.get();

    /**
     * Needs a fragment whose view exists; step returns null for an empty container, which would
     * throw here.
     */
    private static View view(Fragment step, int id) {
        return step.getView().findViewById(id);
    }

    private static Fragment step(Activity activity, int container) {
        // Idling first runs pending fragment transactions, so a step switched in by the last click
        // is found; an unfilled container yields null.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(container);
    }

    /** Ends steps two and three and waits for step four to end with the done dialog. */
    private PopupWindow sendToRobot(ConnectNetworkActivity connect, PopupWindow before) {
        view(step(connect, R.id.layout_window2), R.id.btn_step_two).performClick();
        view(step(connect, R.id.layout_window3), R.id.btn_step_done).performClick();
        // A popup counts as the done dialog only if it differs from before and is showing, so an
        // older dialog still on screen never satisfies the wait.
        Wait.until(() -> shadowOf(app).getLatestPopupWindow() != before
                && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow();
    }

    private void assertRobotReceived(String ssid, String password) {
        JsonObject wifi = server.state.getAsJsonObject("robotWifi");
        // Comparing one joined string reports both values on mismatch, for example Cafe/cafe pass
        // 40001.
        assertEquals(ssid + "/" + password,
                wifi.get("ssid").getAsString() + "/" + wifi.get("password").getAsString());
    }

    private static void bind(AddDeviceActivity add, String udid, String refusal) {
        ((EditText) add.findViewById(R.id.edit_udid)).setText(udid);
        add.findViewById(R.id.btn_bind).performClick();
        // With refusal null the bind must finish the screen; otherwise the given text must become
        // the latest toast, or Wait.until fails after 30 s.
        Wait.until(() -> refusal == null ? add.isFinishing() : refusal.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCancelledLocationRequestClosesTheSetup() {
        ConnectNetworkActivity connect = Robolectric.buildActivity(ConnectNetworkActivity.class).setup().get();
        // Empty permission and result arrays, as from a cancelled request, must be treated as
        // refused.
        connect.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast());
        assertTrue(connect.isFinishing());
    }

    @Test
    public void setUpTheWifiOfANewRobotAndAddItFromTheDeviceList() {
        // A fresh account, logged in, and a fresh unbound robot
        String n = Session.login(0);
        // KR9 plus the session id keeps this udid unique within the run.
        String udid = "KR9" + n;
        // deepCopy leaves the state's KR0000099 untouched; the copy gets the new udid and an empty
        // owners array, so it is unbound.
        JsonObject robot = server.find("devices", "udid", "KR0000099").deepCopy();
        robot.addProperty("udid", udid);
        robot.add("owners", new JsonArray());
        // This very object is added, so the later contains(robot) check finds it once it is bound.
        server.state.getAsJsonArray("devices").add(robot);

        // Home's device list, its add button, the first step's instructions
        ActivityController<HomeActivity> homeShown = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeShown.get();
        // The device list is reached through StoryHomeFragment's myDeviceFragment field.
        MyDeviceFragment list = ((StoryHomeFragment) home.getFragmentManager().findFragmentById(R.id.layout_fragment)).myDeviceFragment;
        // Lets the first device-list load finish before the add button is pressed.
        Wait.settled();
        list.getView().findViewById(R.id.btnAddDevice).performClick();
        // The intent started for a result is kept so 1001 can later be delivered to Home under it.
        IntentForResult toFirst = shadowOf(home).getNextStartedActivityForResult();
        ConnectNetworkFirstStepActivity first =
                Robolectric.buildActivity(ConnectNetworkFirstStepActivity.class, toFirst.intent).setup().get();
        first.findViewById(R.id.btn_next).performClick();
        IntentForResult toConnect = shadowOf(first).getNextStartedActivityForResult();

        // Wi-Fi on, on no network, no scan results yet
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // An empty scan list means step two starts with no networks until the broadcast below.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        // Location is granted before the activity is built, unlike the first test, where the
        // request is refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectNetworkActivity connect =
                Robolectric.buildActivity(ConnectNetworkActivity.class, toConnect.intent).setup().get();
        // Step one's done button must bring step two into layout_window2.
        view(step(connect, R.id.layout_window1), R.id.btn_step_done).performClick();
        Fragment two = step(connect, R.id.layout_window2);
        ListView networks = (ListView) view(two, R.id.lv_ssid);

        // The scan ends while step two shows: a duplicate, 5 GHz and a hidden network
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("Home", "b1", "[WPA2-PSK]", -40, 2437),
                ShadowScanResult.newInstance("Home", "b2", "[WPA2-PSK]", -60, 2462),
                ShadowScanResult.newInstance("Fast", "b4", "[WPA2-PSK]", -50, 5745),
                ShadowScanResult.newInstance("Cafe", "b5", "[ESS]", -70, 2412),
                ShadowScanResult.newInstance("", "b6", "[WPA2-PSK]", -70, 2412))));
        // The broadcast tells the step to reread the scan; idling delivers it before the list is
        // checked.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Of the five results, the second Home (same ssid), Fast at 5745 MHz and the empty ssid
        // are dropped, leaving Home then Cafe in scan order.
        assertEquals(2, networks.getCount());
        assertEquals("Home", networks.getItemAtPosition(0));
        assertEquals("Cafe", networks.getItemAtPosition(1));
        // Nothing chosen: step two stays
        view(two, R.id.btn_step_two).performClick();
        assertEquals(app.getString(R.string.wifi_choose_network), ShadowToast.getTextOfLatestToast());
        // step returns null here because layout_window3 was never filled.
        assertNull(step(connect, R.id.layout_window3));

        // Position 1 is Cafe, an [ESS] network, yet the typed password is still sent, as the next
        // check shows.
        networks.performItemClick(null, 1, 1);
        ((EditText) view(two, R.id.edit_wifi_password)).setText("wrong pass " + n);
        // null lets any showing popup count as the first done dialog.
        PopupWindow done = sendToRobot(connect, null);
        assertRobotReceived("Cafe", "wrong pass " + n);

        // "Failed": step two again with the network and password of the last try
        done.getContentView().findViewById(R.id.text_fail).performClick();
        // Looked up again after the fail action instead of reusing the earlier fragment reference.
        two = step(connect, R.id.layout_window2);
        EditText password = (EditText) view(two, R.id.edit_wifi_password);
        assertEquals("wrong pass " + n, password.getText().toString());
        password.setText("cafe pass " + n);
        // Passing the previous dialog makes the wait hold until a new one replaces it.
        done = sendToRobot(connect, done);
        assertRobotReceived("Cafe", "cafe pass " + n);

        // "Succeeded": the robot is bound on the add-device screen, refusals first
        done.getContentView().findViewById(R.id.btn_succ).performClick();
        // The success action starts AddDeviceActivity for a result, which is relayed to connect
        // below.
        IntentForResult toAdd = shadowOf(connect).getNextStartedActivityForResult();
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, toAdd.intent).setup().get();
        // Refusals in order: an empty udid gives the udid hint, then an unknown udid and the
        // already bound KR0000001 each give their own toast; only the new udid finishes the
        // screen.
        bind(add, "", app.getString(R.string.add_device_udid_hint));
        bind(add, "KR-none", "设备不存在");
        bind(add, "KR0000001", "该设备已被绑定");
        bind(add, udid, null);
        assertTrue(server.devicesOf(n).contains(robot));

        // 1001 and the udid go back up to the device list, which reloads
        shadowOf(connect).receiveResult(toAdd.intent, shadowOf(add).getResultCode(),
                shadowOf(add).getResultIntent());
        // Results are relayed by hand at each level: add to connect, connect to first, first to
        // Home.
        assertTrue(connect.isFinishing());
        // first must finish with 1001 and the udid in its edit_udid extra.
        shadowOf(first).receiveResult(toConnect.intent, 1001, shadowOf(connect).getResultIntent());
        assertTrue(first.isFinishing());
        assertEquals(1001, shadowOf(first).getResultCode());
        assertEquals(udid, shadowOf(first).getResultIntent().getStringExtra("edit_udid"));
        View loading = list.getView().findViewById(R.id.rl_load);
        View reload = list.getView().findViewById(R.id.tv_load);
        // Before Home gets the result, the list must not already be in its loading state.
        assertFalse(loading.getVisibility() == View.VISIBLE && !reload.isEnabled());
        shadowOf(home).receiveResult(toFirst.intent, 1001, shadowOf(first).getResultIntent());
        // Receiving 1001 puts the list into loading: rl_load visible and tv_load disabled.
        assertTrue(loading.getVisibility() == View.VISIBLE && !reload.isEnabled());
        // and shows the new robot; Home closes once every answer is in, so none reaches the next test
        Wait.until(() -> list.devInfoList != null && list.devInfoList.size() == 1 && udid.equals(list.devInfoList.get(0).getUdid()));
        Wait.settled();
        // Pause, stop and destroy run in lifecycle order after everything has settled.
        homeShown.pause().stop().destroy();
    }
}
