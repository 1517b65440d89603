/*
 * Tests the push paths under Robolectric: the MQTT channel against StandInServer's PushRoutes
 * clients, a failed registration seen through CommonPushManager's listener, and Huawei delivery
 * through PushReceiver broadcasts. The Home subclass records each message passed to receivedMsg
 * before the normal handling, so tests can poll that list. Registration and delivery finish later,
 * so the checks wait with Wait.until for a subscribed client, an event, a log line or a received
 * message.
 */
package com.altemex.karrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.Session;
import com.altemex.karrobot.Wait;
import com.altemex.lib.push.CommonPushManager;
import com.altemex.lib.push.bean.PushParam;
import com.altemex.lib.push.intf.IMsgCallBack;
import com.altemex.lib.push.mqtt.MqttTransportChannel;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.support.api.push.PushReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PushRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandInServer server;
    private Context app;

    /** Home as the app runs it, noting each push message that reaches receivedMsg. */
    public static class Home extends HomeActivity {
        /**
         * A CopyOnWriteArrayList, so the test can read it while messages are still being added.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        protected void receivedMsg(String msg) {
            received.add(msg);
            super.receivedMsg(msg);
        }
    }

    @Before
    public void setUp() {
        server = StandInServer.get();
        app = RuntimeEnvironment.getApplication();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void mqttChannelReloadsDevicesOnPushAndCarriesTheInteractText() {
        String accountId = Session.login(0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        PushRoutes.Client[] client = new PushRoutes.Client[1];
        // Waits for a subscribed MQTT client of this account; if several match, the last one seen
        // in CLIENTS is kept.
        Wait.until(() -> {
            for (PushRoutes.Client c : PushRoutes.CLIENTS.values()) {
                if (c.account.equals(accountId) && c.subscribed) {
                    client[0] = c;
                }
            }
            return client[0] != null;
        });
        // The channel's client id must be the one the server registered.
        assertEquals(client[0].id, MqttTransportChannel.mqttParam.getClientid());

        home.findViewById(R.id.btn_interact).performClick();
        // Idling the main looper lets the interact panel appear before its text field is used.
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = (EditText) home.findViewById(R.id.edit_interact);
        edit.setText("sing a song");
        home.findViewById(R.id.btn_send).performClick();
        // While the account owns no device, sending is refused with a toast.
        assertEquals(app.getString(R.string.interact_no_device), ShadowToast.getTextOfLatestToast());

        String udid = "KP" + accountId;
        // Copies an existing device under a new udid owned by this account, then tells the server
        // the devices changed, which must push a message with id 1011 naming that udid.
        JsonObject device = server.find("devices", "udid", "KR0000099").deepCopy();
        device.addProperty("udid", udid);
        JsonArray owners = new JsonArray();
        owners.add(accountId);
        device.add("owners", owners);
        server.state.getAsJsonArray("devices").add(device);
        server.devicesChanged(accountId);
        Wait.until(() -> !home.received.isEmpty());
        JsonObject push = json(home.received.get(0));
        assertEquals(1011, push.get("id").getAsInt());
        assertEquals(udid, push.getAsJsonArray("udids").get(0).getAsString());

        // With the udid stored, sending publishes a report whose token is the access token and
        // whose msg is JSON text carrying the udid and the typed text.
        SharedPreferencesHelper.setUdId(home, udid);
        home.findViewById(R.id.btn_send).performClick();
        Wait.until(() -> !client[0].published.isEmpty());
        JsonObject report = json(client[0].published.get(0));
        assertEquals(SharedPreferencesHelper.getAccessToken(home), report.get("token").getAsString());
        JsonObject line = json(report.get("msg").getAsString());
        assertEquals(udid, line.get("udid").getAsString());
        assertEquals("sing a song", line.get("text").getAsString());
        // The field is cleared after sending, and exactly one message is published.
        assertEquals("", edit.getText().toString());
        assertEquals(1, client[0].published.size());
        // No log line may contain the MQTT password or the access token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(MqttTransportChannel.mqttParam.getPassWord())
                    || item.msg.contains(SharedPreferencesHelper.getAccessToken(home)));
        }
    }

    @Test
    public void refusedRegistrationReportsTheFailure() {
        List<String> events = new CopyOnWriteArrayList<>();
        // The listener records registration outcomes as strings and ignores received messages.
        CommonPushManager.getInstance().setPushListener(new IMsgCallBack() {
            @Override
            public void onRegisterSuc(String platform, String token) {
                events.add("suc " + platform);
            }

            @Override
            public void onRegisterFail(String platform, int code) {
                events.add("fail " + platform + " " + code);
            }

            @Override
            public void onReceiverPusMsg(String platform, String msg) {
            }
        });
        PushParam param = new PushParam();
        // A token the server never issued, so the only event expected is an MQTT failure with code
        // -1.
        param.setToken("never-issued");
        param.setUdid("phone-1");
        CommonPushManager.getInstance().initPushClient(app, param);
        Wait.until(() -> !events.isEmpty());
        assertEquals("[fail MQTT -1]", events.toString());
    }

    @Test
    public void huaweiPhoneRegistersATokenAndDeliversMessages() {
        // Build.MANUFACTURER is written by reflection so that push setup takes the Huawei path.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        String prefix = "HUAWEI register success, token:";
        String[] token = new String[1];
        // The token is cut from the CommonPushManager log line after the prefix; if several lines
        // match, the last one wins.
        Wait.until(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommonPushManager")) {
                if (item.msg.startsWith(prefix)) {
                    token[0] = item.msg.substring(prefix.length());
                }
            }
            return token[0] != null;
        });
        // The token must be neither empty nor the text "null".
        assertFalse(token[0].isEmpty() || token[0].equals("null"));

        // A Huawei receive broadcast carrying UTF-8 JSON bytes must reach receivedMsg as the same
        // text.
        Intent message = new Intent(PushReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushReceiver.EXTRA_MSG_DATA, "{\"id\":1011}".getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(message);
        Wait.until(() -> !home.received.isEmpty());
        assertEquals("[{\"id\":1011}]", home.received.toString());
    }
}
