/*
 * Tests HomeActivity and the screens reached from it, each with a fresh account from
 * Session.login: tabs, double back and logout, chat-list refresh through EMClient, the device
 * pager built from StandInServer devices and reloaded on push message 1011, device management
 * (voice, bound users, rename, sleep time, unbind), and a robot voice recorded sentence by
 * sentence through ShadowAudioRecord. The field a holds the current account id and u(i) derives
 * its device udids. Homes are built through home() so closeHomes destroys them after each test.
 * Results between separately built activities are delivered by hand with receiveResult.
 */
package com.altemex.karrobot.ui;

import static com.altemex.karrobot.Session.text;
import static com.altemex.karrobot.Session.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.Session;
import com.altemex.karrobot.Wait;
import com.altemex.karrobot.ui.tts.VoiceCreateActivity;
import com.altemex.karrobot.util.UserInfoUtils;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.altemex.unikar.karlibrary.util.SharedPreferencesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import standin.StandInServer;

/** Home, its tabs and device pages, the device management, and a robot voice created from there. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The application whose SharedPreferences the tests read and write alongside the app.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set first thing in each test; u(i) depends on it.
     */
    private String a;

    /**
     * Filled only by home(); a Home built directly must be destroyed by its test.
     */
    private final List<ActivityController<HomeActivity>> homes = new ArrayList<>();

    private ActivityController<HomeActivity> home() {
        // setup() runs the lifecycle up to resume, so Home starts loading devices at once.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        homes.add(home);
        return home;
    }

    /** A home left open would go on loading its devices into the next test's session. */
    @After
    public void closeHomes() {
        // Also destroys a Home that back presses already finished, so its pending loads stop.
        for (ActivityController<HomeActivity> home : homes) {
            home.pause().stop().destroy();
        }
    }

    private String u(int i) {
        // For account 40003, u(1) is T40003-1, the same udid Session.login bound.
        return "T" + a + "-" + i;
    }

    private static JsonObject device(String udid) {
        // Returns the live object in the state, so addProperty calls change what later answers
        // contain.
        return StandInServer.get().find("devices", "udid", udid);
    }

    private static void click(Object in, int id) {
        view(in, id).performClick();
    }

    private static int image(Object in, int id) {
        // Drawables are compared by the resource id they were created from, read through their
        // shadow.
        return shadowOf(((ImageView) view(in, id)).getDrawable()).getCreatedFromResId();
    }

    private static Intent started(Activity activity, Class<?> type) {
        // Pops the next started intent, so each call consumes one start and the next call sees the
        // following one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tabsUserCentreBackTwiceAndLogout() {
        // Two devices, u(0) and u(1).
        a = Session.login(2);
        ActivityController<HomeActivity> home = home();
        HomeActivity h = home.get();
        // No udid stored after login: the bound devices are fetched, the first is current.
        Wait.until(() -> SharedPreferencesHelper.getDeviceAppkey(ctx).equals("dk-" + u(0)));
        // The current udid is u(0), while the stored udid list also contains u(1).
        assertTrue(SharedPreferencesHelper.getUdId(ctx).equals(u(0)) && SharedPreferencesUtils.getUserUdid(ctx).contains(u(1)));
        click(h, R.id.btn_group);
        Wait.until(() -> view(h, R.id.lv_conversation) != null);
        // The chat tab button is selected and the story tab button is not.
        assertTrue(view(h, R.id.btn_group).isSelected() && !view(h, R.id.btn_story).isSelected());
        click(h, R.id.btn_user);
        Wait.until(() -> view(h, R.id.tv_phone) != null);
        // For account 40001 this reads Kid4000116640001: nickname, then phone.
        assertEquals("Kid" + a + "166" + a, text(h, R.id.tv_nick_name) + text(h, R.id.tv_phone));
        click(h, R.id.btn_logout);
        // Logout starts HomeActivity again; that intent is delivered through newIntent after the
        // back presses.
        Intent logout = started(h, HomeActivity.class);

        h.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The first back only shows a toast and leaves Home open.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(h.isFinishing());
        h.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // A second immediate back finishes Home.
        assertTrue(h.isFinishing());
        home.newIntent(logout);
        // The logout intent, delivered to Home, must start LoginActivity.
        started(h, LoginActivity.class);
        // The default x would show if the key were missing, so flushToken must be stored as an
        // empty string.
        assertEquals("", ctx.getSharedPreferences("karrobot_shared", 0).getString("flushToken", "x"));
        // User info is still present after logout, but without a phone.
        assertEquals(null, UserInfoUtils.getUserInfo(ctx).getPhone());
    }

    @Test
    public void aClosedHomeIsNoLongerToldOfTheChatConnection() {
        a = Session.login(0);
        // Waits until EMClient reports a current user after the login.
        Wait.until(() -> EMClient.getInstance().getCurrentUser() != null);
        // Built directly, not through home(), because it is destroyed right here.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop().destroy();
        // Drains every start queued while Home was alive, so only starts after destroy are seen
        // below.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
        }
        EMClient.getInstance().disconnect(EMError.USER_LOGIN_ANOTHER_DEVICE);
        // Idling delivers the disconnect; the destroyed Home must start nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void recreatedHomeKeepsOneDevicePager() {
        a = Session.login(2);
        ActivityController<HomeActivity> home = home();
        Wait.settled();
        // Settling before and after recreate lets both loads finish before counting.
        home.recreate();
        Wait.settled();
        // Runs pending fragment transactions so duplicates, if any, are present when counted.
        shadowOf(Looper.getMainLooper()).idle();
        int pagers = 0, devicePages = 0;
        for (android.app.Fragment f : home.get().getFragmentManager().getFragments()) {
            pagers += f instanceof StoryHomeFragment ? 1 : 0;
        }
        for (android.support.v4.app.Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            devicePages += f instanceof MyDeviceFragment ? 1 : 0;
        }
        // One StoryHomeFragment in the framework manager and one MyDeviceFragment in the support
        // manager mean recreate added no copies.
        assertEquals(1, pagers);
        assertEquals(1, devicePages);
    }

    @Test
    public void chatListRefreshedOnADeliveredMessage() {
        a = Session.login(0);
        HomeActivity h = home().get();
        click(h, R.id.btn_group);
        Wait.until(() -> view(h, R.id.lv_conversation) != null);
        ListView list = (ListView) view(h, R.id.lv_conversation);
        // A new account starts with no conversations.
        assertEquals(0, list.getAdapter().getCount());
        EMClient.getInstance().createAccount("friend" + a, "x");
        // The message is sent to account a while the list is open; the list must refresh without
        // user action.
        EMClient.getInstance().chatManager().sendMessage(new EMMessage("friend" + a, a, "hello"));
        Wait.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("未读消息：1", text(h, R.id.tv_unread));
        // The row's second line shows the unread count and the last message body.
        assertEquals("[1条未读]  hello", text(list.getAdapter().getView(0, null, list), android.R.id.text2));
    }

    @Test
    public void chatListRefreshedWhenTheAppComesBack() {
        a = Session.login(0);
        ActivityController<HomeActivity> home = home();
        HomeActivity h = home.get();
        click(h, R.id.btn_group);
        Wait.until(() -> view(h, R.id.lv_conversation) != null);
        ListView list = (ListView) view(h, R.id.lv_conversation);
        // Both messages arrive while Home is stopped; the list must show them after restart and
        // resume.
        home.pause().stop();
        for (String from : new String[]{"amy" + a, "bob" + a}) {
            EMClient.getInstance().createAccount(from, "x");
            EMClient.getInstance().chatManager().sendMessage(new EMMessage(from, a, "hello"));
        }
        home.restart().resume();
        Wait.until(() -> list.getAdapter().getCount() == 2);
        assertEquals("未读消息：2", text(h, R.id.tv_unread));
        // Each of the two conversations holds one unread message.
        assertEquals("[1条未读]  hello", text(list.getAdapter().getView(1, null, list), android.R.id.text2));
    }

    private static MyDeviceFragment devices(HomeActivity h) {
        return ((StoryHomeFragment) h.getFragmentManager().findFragmentById(R.id.layout_fragment)).myDeviceFragment;
    }

    /** Home with device i current, once it shows that many device pages. */
    private MyDeviceFragment devices(int i, int pages) {
        // Stored before Home is built, so device i is put first.
        SharedPreferencesHelper.setUdId(ctx, u(i));
        MyDeviceFragment f = devices(home().get());
        // pages is one more than the number of devices, for example three devices give four pages;
        // the extra page has an empty state line.
        Wait.until(() -> f.adapter != null && f.adapter.getCount() == pages);
        return f;
    }

    @Test
    public void devicePagesCurrentFirstAndStatus() {
        a = Session.login(3);
        MyDeviceFragment f = devices(1, 4);
        ViewGroup pager = (ViewGroup) view(f.getView(), R.id.viewPager);
        // Waits for all four pages and for the first one's online status.
        Wait.until(() -> pager.getChildCount() == 4 && text(pager.getChildAt(0), R.id.tv_device_state).contains("在线"));
        assertEquals("dev " + u(1), text(pager.getChildAt(0), R.id.tv_device_name));
        // u(1) was stored as current, so it is page 0 and labelled as the current device.
        assertTrue(text(pager.getChildAt(0), R.id.tv_device_state).startsWith("当前设备"));
        // Home's status icon shows playing for the current device, whose playing is 1 from
        // Session.bind.
        assertEquals(R.drawable.home_music_playing, image(f.getActivity(), R.id.iv_status));
        pager.getChildAt(0).performClick();
        // Tapping page 0 opens DeviceInfoActivity with u(1)'s appkey.
        assertEquals("dk-" + u(1), started(f.getActivity(), DeviceInfoActivity.class).getStringExtra("dAppkey"));
    }

    @Test
    public void moreThan100DevicesAllShownOnceAndPush1011Reloads() {
        // 201 devices, u(0) to u(200).
        a = Session.login(201);
        // u(200) is current; 201 devices plus the extra page give 202.
        MyDeviceFragment f = devices(200, 202);
        // Each of the 201 udids appears once in the loaded list.
        assertEquals(201, f.devInfoList.stream().map(d -> d.getUdid()).distinct().count());
        // The current device moves to the front even from the end of the list.
        assertEquals(u(200), f.devInfoList.get(0).getUdid());
        // The new device is in the state before push 1011, so the reload must show 202 devices and
        // 203 pages.
        Session.bind(a, u(201));
        ((HomeActivity) f.getActivity()).receivedMsg("{\"id\":1011}");
        Wait.until(() -> f.adapter.getCount() == 203);
    }

    /** The state line of each page, in page order. */
    private static String states(ViewGroup pager) {
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each state line is followed by |, so the empty extra page ends the string with ||.
            states.append(text(pager.getChildAt(i), R.id.tv_device_state)).append('|');
        }
        return states.toString();
    }

    @Test
    public void statusesShownOnceTheDeviceListLoads() {
        a = Session.login(3);
        // batPer 80% appears in device 0's state, online 2 shows device 1 offline, and batPer -1%
        // gives device 2 a state without a battery figure.
        device(u(0)).addProperty("batPer", "80%");
        device(u(1)).addProperty("online", 2);
        device(u(2)).addProperty("batPer", "-1%");
        HomeActivity h = home().get();
        ViewGroup pager = (ViewGroup) view(devices(h).getView(), R.id.viewPager);
        // No udid was stored, so device 0 is current and first.
        Wait.until(() -> states(pager).equals("当前设备  在线  设备电量 80%|设备不在线|在线  正在充电||"));
        Wait.until(() -> image(h, R.id.iv_status) == R.drawable.home_music_playing);
    }

    @Test
    public void twoQuickReloadsShowEachRobotOnce() {
        a = Session.login(3);
        MyDeviceFragment f = devices(0, 4);
        // The new device exists before both 1011 pushes.
        Session.bind(a, u(3));
        ((HomeActivity) f.getActivity()).receivedMsg("{\"id\":1011}");
        ((HomeActivity) f.getActivity()).receivedMsg("{\"id\":1011}");
        // The two pushes start overlapping reloads; after all settle there must be four devices
        // plus the extra page, with none counted twice.
        Wait.settled();
        assertEquals(5, f.adapter.getCount());
    }

    @Test
    public void tappedRobotBecomesCurrentAndGetsTheVoice() {
        a = Session.login(2);
        // Both robots start with voice 2, and device 0 has playing 2.
        device(u(0)).addProperty("ttsPronouncePersonId", 2);
        device(u(1)).addProperty("ttsPronouncePersonId", 2);
        device(u(0)).addProperty("playing", 2);
        ActivityController<HomeActivity> home = home();
        HomeActivity h = home.get();
        ViewGroup pager = (ViewGroup) view(devices(h).getView(), R.id.viewPager);
        // Device 0 is current, so u(1) is on page 1.
        Wait.until(() -> pager.getChildCount() == 3 && text(pager.getChildAt(1), R.id.tv_device_name).equals("dev " + u(1)));
        pager.getChildAt(1).performClick();
        DeviceInfoActivity d = Robolectric.buildActivity(DeviceInfoActivity.class, started(h, DeviceInfoActivity.class)).setup().get();
        click(d, R.id.rl_change_tts_model_mg);
        Activity voice = Robolectric.buildActivity(TtsChangeActivity.class, started(d, TtsChangeActivity.class)).setup().get();
        // Choosing rb_boy and saving must set voice 1 on the tapped robot only.
        click(voice, R.id.rb_boy);
        click(voice, R.id.text_right);
        Wait.until(voice::isFinishing);
        assertEquals(1, device(u(1)).get("ttsPronouncePersonId").getAsInt());
        assertEquals(2, device(u(0)).get("ttsPronouncePersonId").getAsInt());
        // Pause and resume make Home load again; the tapped robot must now be current and first.
        home.pause().resume();
        Wait.until(() -> text(pager.getChildAt(0), R.id.tv_device_name).equals("dev " + u(1))
                && text(pager.getChildAt(0), R.id.tv_device_state).startsWith("当前设备"));
        // The icon follows the new current device, whose playing is still 1.
        Wait.until(() -> image(h, R.id.iv_status) == R.drawable.home_music_playing);
    }

    /** Device i's management opened as its page does, once its info and status have arrived. */
    private DeviceInfoActivity open(int i) {
        // The same extras the device page sends, with from set to my_device.
        Intent intent = new Intent(ctx, DeviceInfoActivity.class).putExtra("udid", u(i))
                .putExtra("dAppkey", "dk-" + u(i)).putExtra("from", "my_device");
        DeviceInfoActivity d = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        // tv_sd is empty until the status answer; tv_battery has a text from the start
        Wait.until(() -> !text(d, R.id.tv_sd).isEmpty() && !text(d, R.id.edit_device_nick_name).isEmpty());
        return d;
    }

    private static void waitForResult(Activity activity, int code) {
        // Finishing is awaited first, because the result code is only final then.
        Wait.until(activity::isFinishing);
        assertEquals(code, shadowOf(activity).getResultCode());
    }

    private View popup() {
        // The content of the application's most recently shown popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void deviceInfoVoiceRowScreensAndRename() {
        a = Session.login(1);
        // With the TTS feature flag on, the voice row shows tv_new; opening the voice screen must
        // clear the flag.
        SharedPreferencesUtils.setTTSFuctionState(ctx, true, a);
        DeviceInfoActivity d = open(0);
        // From Session.bind's defaults: batPer 50% gives this text and icon_orientation_battery5,
        // and sdCard 1G/8G gives 8G total and 1G usable.
        assertEquals("设备电量\n剩余50%", text(d, R.id.tv_battery));
        assertEquals(R.drawable.icon_orientation_battery5, image(d, R.id.iv_battery));
        assertEquals("存储卡（8G）1G可用", text(d, R.id.tv_sd));

        assertEquals(View.VISIBLE, view(d, R.id.tv_new).getVisibility());
        click(d, R.id.rl_change_tts_model_mg);
        // The device's ttsPronouncePersonId, 1, is passed on to the voice screen.
        assertEquals(1, started(d, TtsChangeActivity.class).getIntExtra("ttsPronouncePersonId", 0));
        assertFalse(SharedPreferencesUtils.isTTSFuction(ctx, a));

        click(d, R.id.rl_bind_user_manage);
        Activity users = Robolectric.buildActivity(BindUserManageActivity.class, started(d, BindUserManageActivity.class)).setup().get();
        // The bound users list shows the account's nickname and phone.
        Wait.until(() -> text(users, R.id.tv_summary).equals("Kid" + a + "  166" + a));
        click(d, R.id.rl_modify_cover);
        Intent intent = started(d, DeviceDetailInfoActivity.class);
        Activity detail = Robolectric.buildActivity(DeviceDetailInfoActivity.class, intent).setup().get();
        ((EditText) view(detail, R.id.edit_device_name)).setText("Max");
        click(detail, R.id.btn_save);
        // The detail screen must finish with RESULT_OK; it is relayed to d by hand, and d must
        // then show Max.
        waitForResult(detail, Activity.RESULT_OK);
        shadowOf(d).receiveResult(intent, Activity.RESULT_OK, null);
        Wait.until(() -> text(d, R.id.edit_device_nick_name).equals("Max"));

        ((EditText) view(d, R.id.edit_device_nick_name)).setText("Rex");
        // Completing sends the edited nickname to the server and finishes with 1001.
        click(d, R.id.btn_complete);
        waitForResult(d, 1001);
        assertEquals("Rex", device(u(0)).get("nickName").getAsString());
    }

    @Test
    public void sleepTimeSetAndRefusedThenUnbind() {
        a = Session.login(2);
        click(open(0), R.id.rl_device_sleep);
        ListView times = (ListView) view(popup(), R.id.lv_time);
        // Tapping row 4 of the time list must store 60 on the server, which happens
        // asynchronously, hence the wait.
        times.getAdapter().getView(4, null, times).performClick();
        Wait.until(() -> "60".equals(device(u(0)).get("sleepIdleTime").getAsString()));
        // sleepIdleTime -2 makes the sleep row refuse with a toast instead of opening the list.
        device(u(1)).addProperty("sleepIdleTime", "-2");
        // Device 1 is made current before being unbound.
        SharedPreferencesHelper.setUdId(ctx, u(1));
        DeviceInfoActivity d = open(1);
        click(d, R.id.rl_device_sleep);
        assertEquals("您的设备还不支持这个功能", ShadowToast.getTextOfLatestToast());

        click(d, R.id.rl_ubind);
        click(popup(), R.id.btn_set);
        // Confirming the unbind finishes with 1001, leaves account a one device and clears the
        // stored udid because the unbound device was current.
        waitForResult(d, 1001);
        assertEquals(1, StandInServer.get().devicesOf(a).size());
        assertEquals("", SharedPreferencesHelper.getUdId(ctx));
    }

    @Test
    public void voiceCreatedFromTheRobotPageByRecordingEachSentence() {
        a = Session.login(1);
        // One device gives two pages.
        MyDeviceFragment f = devices(0, 2);
        ViewGroup pager = (ViewGroup) view(f.getView(), R.id.viewPager);
        Wait.until(() -> pager.getChildCount() == 2);
        pager.getChildAt(0).performClick();
        Activity d = Robolectric.buildActivity(DeviceInfoActivity.class, started(f.getActivity(), DeviceInfoActivity.class)).setup().get();
        click(d, R.id.rl_change_tts_model_mg);
        ActivityController<TtsChangeActivity> voices = Robolectric.buildActivity(TtsChangeActivity.class,
                started(d, TtsChangeActivity.class)).setup();
        // The voice list is paused before create is tapped, so resuming it later reloads it.
        click(voices.pause().get(), R.id.ll_tts_tag);
        // the newest started intent comes first; the log-in's home is still queued behind it
        Wait.until(() -> String.valueOf(shadowOf(voices.get()).peekNextStartedActivity()).contains("VoiceCreateActivity"));
        VoiceCreateActivity create = Robolectric.buildActivity(VoiceCreateActivity.class,
                started(voices.get(), VoiceCreateActivity.class)).setup().get();
        View record = view(create, R.id.btn_voice_record);
        Wait.until(() -> record.getVisibility() == View.VISIBLE);
        // the microphone gives 320 bytes (10 ms) a read once it is heard
        int[] heard = {-1};
        // heard starts at -1, which means silence: reads return 0 bytes and the count stays
        // negative until it is set to 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Each read blocks 10 ms, so 3200 bytes take about 100 ms to arrive.
                LockSupport.parkNanos(10_000_000);
                int n = heard[0] < 0 ? 0 : Math.min(size, 320);
                heard[0] += n;
                return n;
            }
        });
        // the first press asks for the microphone; granted, recording starts, but nothing is heard
        record.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(create).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is granted in the shadow application, then the result is delivered with
        // the request's own code.
        create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // so the server refuses the empty recording and the sentence stays
        record.performClick();
        Wait.until(() -> "录音为空".equals(ShadowToast.getTextOfLatestToast()) && record.isEnabled());
        // From here reads return data and heard counts the bytes.
        heard[0] = 0;
        for (String num : new String[]{"1", "2", "3"}) {
            assertTrue(text(create, R.id.tv_voice_content).startsWith(num + ". "));
            record.performClick();
            assertEquals("停止", ((TextView) record).getText().toString());
            int from = heard[0];
            // Records until more than 3200 bytes came in for this sentence.
            Wait.until(() -> heard[0] > from + 3200);
            record.performClick();
            // After the third sentence the screen may finish instead of enabling the button again.
            Wait.until(() -> record.isEnabled() || create.isFinishing());
        }
        Wait.until(create::isFinishing);
        JsonArray tasks = StandInServer.get().state.getAsJsonObject("tts").getAsJsonArray("voices");
        JsonObject voice = tasks.get(tasks.size() - 1).getAsJsonObject();
        // The newest voice task belongs to a, has sentences 1 to 3 recorded and status 1.
        assertEquals(a + " [\"1\",\"2\",\"3\"] 1", voice.get("account").getAsString() + " " + voice.get("recorded")
                + " " + voice.get("status"));

        // Resuming the paused voice list reloads it, now with the new voice.
        ListView list = (ListView) view(voices.resume().get(), R.id.lvTtsModelList);
        Wait.until(() -> list.getChildCount() == 1);
        assertEquals("合成中", text(list.getChildAt(0), R.id.tv_merge_status));
        // the status query 20 s later finds the merge done
        Wait.until(() -> view(list.getChildAt(0), R.id.tv_merge_status).getVisibility() == View.GONE);
    }
}
