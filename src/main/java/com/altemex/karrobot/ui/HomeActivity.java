/*
 * Runs the main screen: a bottom bar of four tabs swaps fragments in one container, slides an
 * indicator under the chosen tab, and keeps chat and device state current. onClick records the tab
 * in currentTabIndex, moves tv_select through onTabChange and passes a fragment to updateFragment,
 * which shows it and hides current_fragment. Only the story fragment is kept and reused across
 * clicks. On creation the activity starts the push client and adds the chat connection listener,
 * and it fetches the bound devices through okCallBack only when no device id is stored. The chat
 * message listener is registered only between onResume and onStop, and it refreshes the
 * conversation list only while tab 1 is shown.
 */
package com.altemex.karrobot.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.MyDeviceBean;
import com.altemex.karrobot.model.UserInfo;
import com.altemex.karrobot.ui.chat.ConversationListFragment;
import com.altemex.karrobot.util.EasemobHelper;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.karrobot.util.StatusBarUtil;
import com.altemex.karrobot.util.UpdateAgentUtils;
import com.altemex.karrobot.util.UserInfoUtils;
import com.altemex.lib.push.CommonPushManager;
import com.altemex.lib.push.bean.PushParam;
import com.altemex.unikar.karlibrary.model.DeviceUniqueInfo;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.altemex.unikar.karlibrary.util.SharedPreferencesUtils;
import com.altemex.unikar.karlibrary.util.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The click handling, the receivedMsg and setPushListener hooks and the leftToRight and
 * rightToLeft transitions come from BaseActivity, since the tab buttons register this activity as
 * their listener.
 */
public class HomeActivity extends BaseActivity {
    private FrameLayout layout_fragment;
    private RelativeLayout btn_story, btn_group, btn_interact, btn_user;
    private TextView tv_story, tv_group, tv_interact, tv_user;
    private TextView tv_select;
    /**
     * The fragment now visible in layout_fragment. updateFragment hides it before showing the next
     * one and compares by identity to skip showing the same one again.
     */
    private Fragment current_fragment;
    /**
     * Kept so that refreshUIWithMessage can reach the chat list. It is replaced by a new instance
     * each time the group tab is entered.
     */
    private ConversationListFragment conversationListFragment;
    /**
     * The only tab fragment reused across clicks. It is rebuilt only when it or its
     * myDeviceFragment is null.
     */
    StoryHomeFragment storyHomeFragment;
    /**
     * Tag for the bound-device request. okCallBack matches it, and onDestroy uses it to cancel the
     * request.
     */
    private final String MYDEVICE = "my_device";

    String TAG = "HomeActivity";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the double-press check in exit instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last back press that showed the exit hint. Its start value of 0 puts the first
     * press outside the window.
     */
    private long exitTime = 0;
    /**
     * One instance per activity, added in onCreate and removed in onDestroy, so the removal
     * matches the registration.
     */
    private final EMConnectionListener connectionListener = EasemobHelper.getInstance().new MyConnectionListener(this);

    public void exit() {
        // A second press within one second finishes the activity. Example: a press at 5000 ms
        // shows the hint and stores 5000. A press at 5600 gives 600, which is not over 1000, so
        // finish runs. A press at 6200 instead would show the hint again and restart the window.
        if ((System.currentTimeMillis() - exitTime) > 1000) {
            Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLayout builds the story fragment and its pages anew, so none are restored from a
        // saved state: restored ones would stand beside them without a pager.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        // The returned mode picks the page background: 0 gives black, and any other value gives
        // the chat header color.
        int lightMode = StatusBarUtil.StatusBarLightMode(this);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_home_parent);
        if (lightMode==0){//黑色
            linearLayout.setBackgroundColor(getResources().getColor(R.color.color_black));
        }else {//白色
            linearLayout.setBackgroundColor(getResources().getColor(com.hyphenate.easeui.R.color.color_header));
        }

        initLayout();

        Log.d("homeActivity", "initPushClient");
        // init push
        initPushClient();
        //add listener
        EMClient.getInstance().addConnectionListener(connectionListener);
        // The device request is sent only when no udId is stored yet, so later launches reuse the
        // saved one.
        String udId = SharedPreferencesHelper.getUdId(this);
        if (udId == null || udId.equals("")) {
            getMyBindDevice();
        }

        Log.e("手机型号", android.os.Build.MODEL);
        UpdateAgentUtils.getInstance().update(this);
    }

    private void getMyBindDevice() {
        HttpUtils.getMyBindDevice(this, MYDEVICE, okCallBack);
    }

    /**
     * Handles the bound-device reply. Only onResponse acts, so a failed request leaves the stored
     * values unchanged.
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

        @Override
        public void onResponse(Object response, Object tag) {
            // Only the reply tagged MYDEVICE is parsed; other tags are ignored.
            if (tag.toString().equals(MYDEVICE)) {
                MyDeviceBean bean = JsonParseUtil.json2Object(response.toString(), MyDeviceBean.class);
                // A null parse result or an empty list saves nothing. Otherwise the first device
                // becomes the current udId and app key.
                if (bean != null && bean.getSet() != null && bean.getSet().size() > 0) {
                    // 保存udId
                    SharedPreferencesHelper.setUdId(HomeActivity.this, bean.getSet().get(0).getUdid());
                    SharedPreferencesHelper.setDeviceAppkey(HomeActivity.this, bean.getSet().get(0).getdAppkey());
                    // Every device, the first one included, is copied into a DeviceUniqueInfo list
                    // and stored as JSON for the user. Example: two devices give a two-element
                    // JSON array, while udId still holds the first device's id.
                    List<DeviceUniqueInfo> deviceUniqueInfos = new ArrayList<DeviceUniqueInfo>();
                    for (MyDeviceBean.Udid device : bean.getSet()) {
                        DeviceUniqueInfo deviceUniqueInfo = new DeviceUniqueInfo();
                        deviceUniqueInfo.setdAppkey(device.getdAppkey());
                        deviceUniqueInfo.setUdid(device.getUdid());
                        deviceUniqueInfos.add(deviceUniqueInfo);
                    }
                    SharedPreferencesUtils.setUserUdid(HomeActivity.this, JsonParseUtil.object2Json(deviceUniqueInfos));
                }
            }
        }

        @Override
        public void onAfter(Object response) {

        }

        @Override
        public void onBefore(Request request, Object tag) {
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {

        }
    };

    /**
     * Registered with EasemobHelper in initLayout. Its refresh goes through refreshUIWithMessage,
     * so it also updates the chat list only when tab 1 is shown.
     */
    private EasemobHelper.InviteCallBack mInviteCallBack = new EasemobHelper.InviteCallBack() {

        @Override
        public void refresh() {
            refreshUIWithMessage();
        }
    };

    /**
     * Pixel offset where the tab indicator last stopped; it is the start point of the next slide.
     */
    private float current_pos = 0;

    /**
     * Binds the tab bar, shows the story tab first and marks its button selected. No text colors
     * are set here.
     */
    private void initLayout() {
        layout_fragment = (FrameLayout) findViewById(R.id.layout_fragment);
        // Raised above the fragment container so that fragments added later do not draw over the
        // bar.
        findViewById(R.id.ll_bottom_select).bringToFront();
        btn_story = (RelativeLayout) findViewById(R.id.btn_story);
        btn_story.setOnClickListener(this);

        btn_group = (RelativeLayout) findViewById(R.id.btn_group);
        btn_group.setOnClickListener(this);

        btn_interact = (RelativeLayout) findViewById(R.id.btn_interact);
        btn_interact.setOnClickListener(this);

        btn_user = (RelativeLayout) findViewById(R.id.btn_user);
        btn_user.setOnClickListener(this);

        tv_story = (TextView) findViewById(R.id.tv_story);
        tv_group = (TextView) findViewById(R.id.tv_group);
        tv_interact = (TextView) findViewById(R.id.tv_interact);
        tv_user = (TextView) findViewById(R.id.tv_user);
        tv_select = (TextView) findViewById(R.id.tv_select);

        if (storyHomeFragment == null || storyHomeFragment.myDeviceFragment == null)
            storyHomeFragment = new StoryHomeFragment();
        updateFragment(storyHomeFragment);

        btn_story.setSelected(true);
        EasemobHelper.getInstance().setmInviteCallBack(mInviteCallBack);
    }

    /**
     * 0 is story, 1 group, 2 interact and 3 user. refreshUIWithMessage reads it to decide whether
     * to refresh the chat list.
     */
    private int currentTabIndex = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_group:
                // Tapping the group or interact tab again returns early. The story and user tabs
                // have no such check and run their branch again.
                if (currentTabIndex == 1) return;
                currentTabIndex = 1;
                onTabChange(1);
                // A fresh fragment on each entry means updateFragment always adds it rather than
                // showing an earlier one.
                conversationListFragment = new ConversationListFragment();
                updateFragment(conversationListFragment);
                btn_story.setSelected(false);
                btn_group.setSelected(true);
                btn_interact.setSelected(false);
                btn_user.setSelected(false);

                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                break;

            case R.id.btn_interact:
                if (currentTabIndex == 2) return;
                currentTabIndex = 2;
                onTabChange(2);
                InteractFragment interactFragment = new InteractFragment();
                updateFragment(interactFragment);
                btn_story.setSelected(false);
                btn_group.setSelected(false);
                btn_interact.setSelected(true);
                btn_user.setSelected(false);

                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                break;

            case R.id.btn_story:
                currentTabIndex = 0;
                if (storyHomeFragment == null || storyHomeFragment.myDeviceFragment == null)
                    storyHomeFragment = new StoryHomeFragment();
                // Only once the device list's adapter exists are its views flushed and the change
                // flag checked. A stored "change" value triggers a new bound-device fetch.
                if (storyHomeFragment != null && storyHomeFragment.myDeviceFragment != null && storyHomeFragment.myDeviceFragment.adapter != null) {
                    storyHomeFragment.myDeviceFragment.flushViewDatas();
                    String changFlag = SharedPreferencesHelper.getInstance(getApplicationContext(), "karrobot_shared").getStringValue("chang_flag", "");
                    if (!TextUtils.isEmpty(changFlag) && changFlag.equals("change")) {
                        // The flag is cleared before the fetch, so each change causes one refetch;
                        // later returns to the tab only flush views.
                        SharedPreferencesHelper.getInstance(getApplicationContext(), "karrobot_shared").saveStringValue("chang_flag", null);
                        storyHomeFragment.myDeviceFragment.getMyBindDevice();

                    }
                }
                onTabChange(0);
                updateFragment(storyHomeFragment);

                btn_story.setSelected(true);
                btn_group.setSelected(false);
                btn_interact.setSelected(false);
                btn_user.setSelected(false);

                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));

                break;

            case R.id.btn_user:
                currentTabIndex = 3;
                onTabChange(3);
                UserCenterFragment userCenterFragment = new UserCenterFragment();
                updateFragment(userCenterFragment);

                btn_story.setSelected(false);
                btn_group.setSelected(false);
                btn_interact.setSelected(false);
                btn_user.setSelected(true);

                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_select));

                break;

            default:
                break;
        }
    }

    /**
     * Push payloads go to the story fragment as a device status update. Nothing happens if that
     * fragment was never made.
     */
    @Override
    protected void receivedMsg(String param) {
        if (storyHomeFragment != null) {
            storyHomeFragment.updateDeviceStatus(param);
        }
    }

    /**
     * Asks the story fragment to refresh device status with no payload.
     */
    public void updateDeviceStatus() {
        if (storyHomeFragment != null) {
            storyHomeFragment.updateDeviceStatus(null);
        }
    }

    // execute this method in base class
    @Override
    protected void setPushListener() {
        super.setPushListener();
    }

    private void onTabChange(int index) {

        // Slides from the last stop to the indicator width times index. Example: with a 270 px
        // indicator, going from tab 0 to tab 2 runs from 0 to 540, and 540 is kept as the next
        // start.
        Animation animation = new TranslateAnimation(current_pos, tv_select.getWidth() * index, 0, 0);
        current_pos = tv_select.getWidth() * index;
        // Fill-after keeps the indicator drawn at the end point, because a view animation moves
        // only the drawing, not the view's layout position.
        animation.setFillAfter(true);
        animation.setDuration(300);
        tv_select.startAnimation(animation);
    }

    /**
     * Puts newFragment on screen in one transaction and makes it current_fragment. Earlier
     * fragments stay in the manager, hidden.
     */
    private void updateFragment(Fragment newFragment) {
        // If the fragment passed in is the visible one, nothing happens.
        if (newFragment == current_fragment) return;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // A fragment already in the manager, such as the reused story fragment, is only shown. A
        // fragment not yet added is added to the container.
        if (newFragment.isAdded() == false) {
            transaction.add(R.id.layout_fragment, newFragment);
        } else {
            transaction.show(newFragment);
        }
        if (current_fragment != null) {
            transaction.hide(current_fragment);
        }

        leftToRight();
        transaction.commit();

        current_fragment = newFragment;
    }

    public void onBackPressed() {
        leftToRight();
        super.onBackPressed();
    }

    /**
     * Pairs with onStop: the message listener only receives messages while this screen is in the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //register the event listener when enter the foreground
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    /**
     * When this activity is started again with the logout extra set to true, the user is signed
     * out.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("logout", false)) {
            logout();
        }
    }

    /**
     * Clears the saved login state, signs out of chat, opens the login screen with the user name
     * shown, and closes this screen.
     */
    private void logout() {
        SharedPreferences prefs = getSharedPreferences("karrobot_shared", MODE_PRIVATE);
        // The empty token and the zero timestamp are written as two separate commits.
        prefs.edit().putString("flushToken", "").commit();
        prefs.edit().putLong("flushToken_timestamp", 0).commit();
        UserInfoUtils.setUserInfo(this, new UserInfo());
        // The stored device list is emptied together with the user info, so the next account
        // starts without the previous devices.
        SharedPreferencesUtils.setUserUdid(this, "");
        EMClient.getInstance().logout(true);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("show_user_name", true);
        startActivity(intent);
        finish();
        rightToLeft();
    }

    /**
     * The listener is removed before the base class stops, so it does not stay registered after
     * the screen leaves the foreground.
     */
    @Override
    protected void onStop() {
        //unregister this event listener when this activity enters the background
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any bound-device request still pending under the MYDEVICE tag, and drops the
        // connection listener added in onCreate.
        OkHttpUtils.getInstance().cancelTag(MYDEVICE);
        EMClient.getInstance().removeConnectionListener(connectionListener);
    }

    /**
     * 初始化PushClient
     */
    private void initPushClient() {
        // Builds the push parameters from the stored access token, the phone id and the account
        // id, then hands them to CommonPushManager.
        PushParam param = new PushParam();
        param.setAppKey("YOUR_PUSH_APP_KEY");  // AppKey
        param.setAppSecret("YOUR_PUSH_APP_SECRET");       // AppSecret
        String accessToken = SharedPreferencesHelper.getAccessToken(this);
        param.setToken(accessToken);                                    // 访问Token
        param.setUdid(Utils.getPhoneID(this));                                     // 设备唯一标识
        // The account id is passed as extras in the form "ka=" followed by the id.
        param.setExtras("ka=" + SharedPreferencesHelper.getAccountId(this));       // 这是用户id
        CommonPushManager.getInstance().initPushClient(this, param);
    }

    /**
     * refresh the conversation list when chat messages arrive
     */
    private EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            refreshUIWithMessage();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            refreshUIWithMessage();
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> messages) {
        }
    };

    /**
     * Called for both normal and command messages and by the invite callback. It posts the work to
     * the UI thread, so the fragment updates run there whatever thread the caller uses.
     */
    public void refreshUIWithMessage() {
        runOnUiThread(new Runnable() {

            public void run() {
                // Unread counts are set and the list is refreshed only when tab 1 is current and
                // its fragment exists; on other tabs the event is ignored.
                if (currentTabIndex == 1){
                    if (conversationListFragment != null) {
                        conversationListFragment.setUnread();
                        conversationListFragment.refresh();
                    }
                }
            }
        });
    }
}
