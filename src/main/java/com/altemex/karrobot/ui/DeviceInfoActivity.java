/*
 * Device management screen that reads udid and dAppkey from the launching intent, requests the
 * device's details and status, and fills in nickname, avatar, battery, storage, sleep setting and
 * voice id. Every HttpUtils call here uses the shared okCallBack, which routes each reply by
 * comparing its tag with the tag constants and shows or dismisses the shared loading dialog. Row
 * clicks open other screens or popups. A successful unbind or rename, or leaving after an edit on
 * the detail screen, ends with result code 1001 and an edit_udid extra. onDestroy cancels the
 * unbind, info, edit, status and sleep-time requests by tag.
 */
package com.altemex.karrobot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.adapter.SetDeviceSleepTimeAdapter;
import com.altemex.karrobot.model.BindBean;
import com.altemex.karrobot.model.DeviceBasicInfo;
import com.altemex.karrobot.model.DeviceBasicInfoBean;
import com.altemex.karrobot.model.DeviceInfoBean;
import com.altemex.karrobot.model.ResponseCommonBean;
import com.altemex.karrobot.model.UserInfoBean;
import com.altemex.karrobot.util.ImageLoaderUtils;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.karrobot.util.PopupWindowUtils;
import com.altemex.karrobot.util.Toaster;
import com.altemex.karrobot.view.CircleImageView;
import com.altemex.unikar.karlibrary.model.DeviceUniqueInfo;
import com.altemex.unikar.karlibrary.model.PronInfoBean;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.altemex.unikar.karlibrary.util.SharedPreferencesUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 设备管理界面
 */
public class DeviceInfoActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener {
    LinearLayout btn_back;
    private CircleImageView img_user_avatar;
    private TextView edit_device_nick_name;

    private ImageView iv_battery, iv_sd;
    private TextView tv_battery, tv_sd;

    private Context mContext;
    /**
     * Device id from the launching intent. It is sent with the requests and returned to the caller
     * as edit_udid.
     */
    private String udid;
    private String dAppkey;
    /**
     * Only checked for null: any non-null value makes back navigation return result 1001.
     */
    private String from;
    private FrameLayout viewContent;
    /**
     * Tag strings that name each request. okCallBack compares tag.toString() with them to choose
     * how to parse a reply, and onDestroy cancels requests by the same values.
     */
    private final String UBINDDEVICE = "ubind_device";
    private final String DEVICEINFO = "device_info";
    private final String EDITDEVICE = "edit_device";
    private final String DEVICESTATUS = "device_status";
    private final String DEVICESLEEPTIME = "device_sleep_time";
    private final String GET_PRON_LIST = "get_pron_list";

    /**
     * Request code of DeviceDetailInfoActivity: an OK result from that screen triggers a device
     * info refetch.
     */
    private final int SET_DEVICE_INFO = 0;
    /**
     * Request code for TtsChangeActivity; its OK result carries a new ttsPronouncePersonId.
     */
    private final int SET_TTS = 3;
    private static final String IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory() + "/temp.jpg";
    private Uri imageUri;
    private boolean isDatePicker = true;
    private File tempFile;
    private PopupWindow dialog;
    /**
     * Set when the detail screen returns OK, so that back navigation reports result 1001 for this
     * udid.
     */
    private boolean isUpdateCover = false;
    /**
     * First entry of the latest device info reply. It is null until that reply arrives, so the
     * click handler checks it before reading it.
     */
    private DeviceInfoBean.DeviceInfo deviceInfo;
    PopupWindow mSleepTimePopBottom;
    /**
     * Sleep setting as last known from the server. It starts at -1, which is also the first choice
     * in the sleep list. It becomes -2 when the device lacks the feature, and otherwise holds the
     * parsed sleepIdleTime.
     */
    private int current_sleep_time = -1;
    /**
     * Value sent by setDeviceSleepTime and awaiting confirmation. It is copied into
     * current_sleep_time only when the reply has errorCode 0.
     */
    int select_time;
    /**
     * Voice id from the status reply. A value of 0 is treated as unset and replaced by 2 before
     * TtsChangeActivity is opened.
     */
    private int ttsPronouncePersonId = 0;

    /**
     * Filled by the generated ViewBinder during ButterKnife.bind, not by findViewById.
     */
    TextView mTvRobotVoice;
    TextView mTvNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        // The screen layout is inflated without a parent and then placed inside rl_body, which
        // must already exist once super.onCreate has run.
        View layout = this.getLayoutInflater().inflate(R.layout.activity_device_info, null);
        viewContent = (FrameLayout) this.findViewById(android.R.id.content);
        // Registers this activity as a global layout listener; onDestroy removes it again.
        viewContent.getViewTreeObserver().addOnGlobalLayoutListener(this);

        RelativeLayout rlBody = (RelativeLayout) findViewById(R.id.rl_body);
        rlBody.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Binding must follow addView so that tv_robot_voice and tv_new exist. It must also
        // precede initView, because showTheRobotVoiceView reads the bound fields.
        ButterKnife.bind(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        udid = getIntent().getStringExtra("udid");
        from = getIntent().getStringExtra("from");
        dAppkey = getIntent().getStringExtra("dAppkey");
        initView();
        // Both requests take a one-element list. An empty extra leaves the matching field unset
        // instead of setting an empty string.
        List<DeviceUniqueInfo> datas = new ArrayList<>();
        DeviceUniqueInfo deviceUniqueInfo = new DeviceUniqueInfo();
        if (!TextUtils.isEmpty(dAppkey)) {
            deviceUniqueInfo.setdAppkey(dAppkey);
        }
        if (!TextUtils.isEmpty(udid)) {
            deviceUniqueInfo.setUdid(udid);
        }

        datas.add(deviceUniqueInfo);
        // Both requests are sent one after the other. Their replies fill different views and are
        // handled independently in okCallBack.
        getDeviceInfo(datas);
        getDeviceStatus(datas);
    }

    @Override
    protected void receivedMsg(String msg) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests by the same tags they were sent with.
        OkHttpUtils.getInstance().cancelTag(UBINDDEVICE);
        OkHttpUtils.getInstance().cancelTag(DEVICEINFO);
        OkHttpUtils.getInstance().cancelTag(EDITDEVICE);
        OkHttpUtils.getInstance().cancelTag(DEVICESTATUS);
        OkHttpUtils.getInstance().cancelTag(DEVICESLEEPTIME);
        if (viewContent != null) {
            viewContent.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
        }
    }

    private void initView() {
        imageUri = Uri.fromFile(new File(IMAGE_FILE_LOCATION));
        isUpdateCover = false;
        btn_back = (LinearLayout) this.findViewById(R.id.btn_back);
        // All clickable rows share clickListener, which dispatches on the view id.
        btn_back.setOnClickListener(clickListener);
        findViewById(R.id.btn_complete).setOnClickListener(clickListener);
        findViewById(R.id.rlSolution).setOnClickListener(clickListener);
        findViewById(R.id.rl_ubind).setOnClickListener(clickListener);
        findViewById(R.id.rl_bb).setOnClickListener(clickListener);
        findViewById(R.id.rl_modify_cover).setOnClickListener(clickListener);
        findViewById(R.id.rl_modify_wifi).setOnClickListener(clickListener);
        findViewById(R.id.rl_alarm_clock_mg).setOnClickListener(clickListener);
        findViewById(R.id.rl_change_tts_model_mg).setOnClickListener(clickListener);
        findViewById(R.id.rl_device_sleep).setOnClickListener(clickListener);
        findViewById(R.id.rl_bind_user_manage).setOnClickListener(clickListener);
        setTitle("设备管理");
        img_user_avatar = (CircleImageView) this.findViewById(R.id.img_user_avatar);
        iv_battery = (ImageView) findViewById(R.id.iv_battery);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        iv_sd = (ImageView) findViewById(R.id.iv_sd);
        tv_sd = (TextView) findViewById(R.id.tv_sd);

        edit_device_nick_name = (TextView) findViewById(R.id.edit_device_nick_name);

        // Applies the voice-row styling once at setup; onResume applies it again.
        showTheRobotVoiceView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        showTheRobotVoiceView();
    }

    /**
     * Shows the new badge and a bold robot-voice label while the per-account TTS flag is set. The
     * rl_change_tts_model_mg click clears that flag, so when the user returns and onResume runs
     * this again, the badge is hidden.
     */
    private void showTheRobotVoiceView() {
        String aid = SharedPreferencesHelper.getAccountId(this);
        boolean isShow = SharedPreferencesUtils.isTTSFuction(this, aid);
        if (isShow) {
            mTvNew.setVisibility(View.VISIBLE);
            mTvRobotVoice.setTextColor(Color.parseColor("#ff000000"));
            mTvRobotVoice.setTextSize(16);
            mTvRobotVoice.setTypeface(mTvRobotVoice.getTypeface(), Typeface.BOLD);
        } else {
            mTvNew.setVisibility(View.GONE);
            mTvRobotVoice.setTextColor(getResources().getColor(R.color.color_black));
            mTvRobotVoice.setTextSize(16);
            // A null typeface resets the label to the default, undoing the bold from the other
            // branch.
            mTvRobotVoice.setTypeface(null);
        }
    }

    /**
     * Copies deviceInfo into the header. A null or empty nickname falls back to the udid: nickName
     * "" with udid "A1" shows A1.
     */
    private void updateDeviceInfo() {
        if (deviceInfo == null) {
            return;
        }
        if (deviceInfo.getNickName() != null) {
            edit_device_nick_name.setText(!deviceInfo.getNickName().equals("") ? deviceInfo.getNickName() : deviceInfo.getUdid());
        } else {
            edit_device_nick_name.setText(deviceInfo.getUdid());
        }

        //设备头像
        ImageLoaderUtils.getInstance().getImgFromNetByUrl(deviceInfo.getAvatarURL(), img_user_avatar, R.drawable.icon_avatar1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here. The 1001 result is set only when the cover was updated or the
        // screen was opened with a from extra. The activity then finishes with the left-to-right
        // transition, and returning false skips the superclass handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isUpdateCover || from != null) {
                Intent intent = new Intent();
                intent.putExtra("edit_udid", udid);
                setResult(1001, intent);
            }
            finish();
            leftToRight();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }

    /**
     * Shared callback for every request of this screen. onResponse dispatches on the tag, and a
     * tag that matches no constant only dismisses the loading dialog.
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
            // Only unbind and sleep-time requests open a loading dialog here; updateInfo opens its
            // own before sending.
            if (tag.toString().equals(UBINDDEVICE)) {
                PopupWindowUtils.getInstance().showDialog(getString(R.string.ubinding), DeviceInfoActivity.this);
            } else if (tag.toString().equals(DEVICESLEEPTIME)) {
                PopupWindowUtils.getInstance().showDialog(getString(R.string.set_sleep_time), DeviceInfoActivity.this);
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            // A failure only dismisses the dialog. No message is shown, and state such as
            // current_sleep_time keeps its old value.
            PopupWindowUtils.getInstance().dismissDialog();
        }

        @Override
        public void onResponse(Object json, Object tag) {
            if (tag.toString().equals(UBINDDEVICE)) {
                UserInfoBean result = JsonParseUtil.json2Object(json.toString(), UserInfoBean.class);
                if (result != null && result.getErr() == 0) {
                    // When the unbound device is the one stored as current, the stored current
                    // udid and appkey are cleared.
                    if (SharedPreferencesHelper.getUdId(DeviceInfoActivity.this).equals(udid)) {
                        SharedPreferencesHelper.setUdId(DeviceInfoActivity.this, "");
                        SharedPreferencesHelper.setDeviceAppkey(DeviceInfoActivity.this, "");
                    }
                    List<DeviceUniqueInfo> datas = JsonParseUtil.json2DeviceUniqueInfoArray(SharedPreferencesUtils.getUserUdid(DeviceInfoActivity.this));
                    // The stored udid list is cleared only when it holds exactly this one device;
                    // a list with more devices is left as it is.
                    if (datas != null && datas.size() == 1 && datas.get(0).getUdid().equals(udid)) {
                        SharedPreferencesUtils.setUserUdid(DeviceInfoActivity.this, "");
                    }
                    // On success, the screen finishes with result 1001 once the result popup runs
                    // its callback; on failure it stays open.
                    showResult(getString(R.string.ubind_success), true);
                } else {
                    showResult(getString(R.string.ubind_fail), false);
                }
            } else if (tag.toString().equals(DEVICEINFO)) {
                // Only the first device of the list is used, because a single udid was requested.
                PopupWindowUtils.getInstance().dismissDialog();
                DeviceInfoBean infoBean = JsonParseUtil.json2Object(json.toString(), DeviceInfoBean.class);
                if (infoBean != null && infoBean.getDevInfoList() != null && infoBean.getDevInfoList().size() > 0) {
                    deviceInfo = infoBean.getDevInfoList().get(0);
                    updateDeviceInfo();
                } else {
                    Toaster.showShortToast(DeviceInfoActivity.this, "获取设备详细信息失败");
                }
            } else if (tag.toString().equals(EDITDEVICE)) {
                // Rename reply. On err 0, showResult closes the screen with result 1001. Otherwise
                // the dialog from updateInfo is dismissed and a failure toast is shown.
                BindBean bindBean = JsonParseUtil.json2Object(json.toString(), BindBean.class);
                if (bindBean != null && bindBean.getErr() == 0) {
                    Toaster.cancelToast();
                    showResult(getString(R.string.edit_success), true);
                } else {
                    PopupWindowUtils.getInstance().dismissDialog();
                    Toaster.showShortToast(DeviceInfoActivity.this, "更新设备信息失败");
                }
            } else if (tag.toString().equals(DEVICESTATUS)) {
                DeviceBasicInfoBean devicesBean = JsonParseUtil.json2Object(json.toString(), DeviceBasicInfoBean.class);
                // Nothing changes unless err is 0 and the list is non-empty. The try block below
                // turns any parsing failure into the unknown-battery display.
                if (devicesBean != null && devicesBean.getErr() == 0 && devicesBean.getList() != null && devicesBean.getList().size() > 0) {
                    try {
                        //1-在线
                        if (devicesBean.getList().get(0).getOnline() == 1) {
                            // The server reports charging as "-1%". The battery image is then
                            // replaced by an animation drawable, which is started.
                            if (devicesBean.getList().get(0).getBatPer().equals("-1%")) {
                                tv_battery.setText(R.string.charging);
                                iv_battery.setImageResource(R.drawable.orientation_batterying);
                                AnimationDrawable animationDrawable = (AnimationDrawable) iv_battery.getDrawable();
                                animationDrawable.start();
                            } else {
                                tv_battery.setText(getString(R.string.device_electricity) + "\n" + getString(R.string.surplus) + devicesBean.getList().get(0).getBatPer());
                                // The drawable name comes from the tens digit of the level. "75%"
                                // gives 75 / 10 = 7, so icon_orientation_battery7 is used, and
                                // "100%" gives 10. A non-numeric value throws into the catch
                                // below.
                                int electricity = ((Integer.parseInt(devicesBean.getList().get(0).getBatPer().replace("%", ""))) / 10);
                                iv_battery.setImageResource(getResourceByReflect("icon_orientation_battery" + electricity));
                            }
                        } else {
                            tv_battery.setText(R.string.unknown_electricity_title);
                            iv_battery.setImageResource(R.drawable.icon_orientation_battery_off);
                        }
                        //存储量(剩余内存/总内存)
                        String[] sourceStrArray = devicesBean.getList().get(0).getSdCard().split("/");
                        if (sourceStrArray.length == 1) {
                            iv_sd.setImageResource(R.drawable.icon_sd2);
                            tv_sd.setText(sourceStrArray[0]);
                        } else if (sourceStrArray.length == 2) {
                            iv_sd.setImageResource(R.drawable.icon_sd1);
                            tv_sd.setText("存储卡（" + sourceStrArray[1] + "）" + sourceStrArray[0] + "可用");
                        }
                        // A null or empty sleepIdleTime keeps the earlier value. A non-numeric one
                        // throws, which also skips the voice id below and resets the battery
                        // views.
                        if (devicesBean.getList().get(0).getSleepIdleTime() != null && !devicesBean.getList().get(0).getSleepIdleTime().equals("")) {
                            current_sleep_time = Integer.parseInt(devicesBean.getList().get(0).getSleepIdleTime());
                        }
                        ttsPronouncePersonId = devicesBean.getList().get(0).getTtsPronouncePersonId();
                    } catch (Exception e) {
                        tv_battery.setText(R.string.unknown_electricity_title);
                        iv_battery.setImageResource(R.drawable.icon_orientation_battery_off);
                    }
                }
            } else if (tag.toString().equals(DEVICESLEEPTIME)) {
                // The chosen time becomes current only on errorCode 0. Otherwise the server
                // message is toasted and the old value stays, so the next sleep popup is built
                // with the previous setting.
                PopupWindowUtils.getInstance().dismissDialog();
                ResponseCommonBean infoBean = JsonParseUtil.json2Object(json.toString(), ResponseCommonBean.class);
                if (infoBean != null) {
                    if (infoBean.getErrorCode() == 0) {
                        current_sleep_time = select_time;
                    } else {
                        Toaster.showShortToast(DeviceInfoActivity.this, infoBean.getMessage());
                    }
                } else {
                    Toaster.showShortToast(DeviceInfoActivity.this, "设置失败");
                }
            } else if (tag.toString().equals(GET_PRON_LIST)) {
                PronInfoBean info = JsonParseUtil.json2Object(json.toString(), PronInfoBean.class);
                if (info != null && info.getErrorCode() == 0) {
                    // On success, opens TtsChangeActivity with the fetched list, turning voice id
                    // 0 into 2 as the row click does.
                    Intent intent = new Intent(DeviceInfoActivity.this, TtsChangeActivity.class);
                    intent.putExtra("udid", udid);
                    intent.putExtra("datas", info);
                    if (ttsPronouncePersonId == 0) {
                        ttsPronouncePersonId = 2;
                    }
                    intent.putExtra("ttsPronouncePersonId", ttsPronouncePersonId);
                    startActivityForResult(intent, SET_TTS);
                    rightToLeft();
                } else if (info != null) {
                    Toaster.showShortToast(DeviceInfoActivity.this, info.getMessage());
                } else {
                    Toaster.showShortToast(DeviceInfoActivity.this, getResources().getString(R.string.tts_model_get_err));
                }
            } else {
                PopupWindowUtils.getInstance().dismissDialog();
            }
        }

        @Override
        public void onAfter(Object tag) {

        }
    };

    private void getDeviceInfo(List<DeviceUniqueInfo> datas) {
        HttpUtils.getDeviceInfoNew(this, DEVICEINFO, datas, okCallBack);

    }

    private void getDeviceStatus(List<DeviceUniqueInfo> datas) {
        HttpUtils.getDeviceStatusNew(this, DEVICESTATUS, datas, okCallBack);
    }

    /**
     * Sends the nickname text now in edit_device_nick_name, which updateDeviceInfo filled from the
     * server or with the udid.
     */
    private void updateInfo(String udid) {
        PopupWindowUtils.getInstance().showDialog(getString(R.string.changeing), this);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("udid", udid);
        params.put("nickName", edit_device_nick_name.getText().toString());
        HttpUtils.updateDeviceInfo(params, this, EDITDEVICE, okCallBack);

    }

    /**
     * Full-screen transparent popup that asks the user to confirm unbinding. A touch that reaches
     * the root layout closes it, just as the cancel text does.
     */
    private void showUbindDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_unable, null);
        dialog = new PopupWindow(layout);
        Button btn_set = (Button) layout.findViewById(R.id.btn_set);
        btn_set.setText(R.string.ubind_dialog_sure);
        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the unbind request and then closes the popup; the reply is handled under
                // UBINDDEVICE.
                geUbindDevice();
                dialog.dismiss();
            }
        });

        TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
        tv_title.setText(R.string.ubind_dialog_title);
        TextView textBack = (TextView) layout.findViewById(R.id.text_back);
        textBack.setText(R.string.ubind_dialog_cancel);
        textBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                dialog.dismiss();
                return true;
            }
        });
        dialog.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setTouchable(true);
        dialog.setFocusable(true);
        dialog.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        dialog.setBackgroundDrawable(dw);
        dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void geUbindDevice() {
        HttpUtils.geUbindDevice(udid, this, UBINDDEVICE, okCallBack);
    }

    /**
     * Shows a result message through PopupWindowUtils. When its runnable runs, it dismisses the
     * dialog, and when isFinish is true it also returns result 1001 with edit_udid and closes the
     * screen.
     */
    private void showResult(String text, final boolean isFinish) {
        PopupWindowUtils.getInstance().showResult(text, new Runnable() {
            @Override
            public void run() {
                PopupWindowUtils.getInstance().dismissDialog();
                if (isFinish) {
                    Intent intent = new Intent();
                    intent.putExtra("edit_udid", udid);
                    setResult(1001, intent);
                    finish();
                    leftToRight();
                }
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent;
            switch (v.getId()) {
                // Opens the detail editor, passing the current nickname and avatar once info has
                // loaded. Its OK result triggers a refetch in onActivityResult.
                case R.id.rl_modify_cover:
                    intent = new Intent(DeviceInfoActivity.this, DeviceDetailInfoActivity.class);
                    intent.putExtra("udid", udid);
                    intent.putExtra("dAppkey", dAppkey);
                    if (deviceInfo != null) {
                        if (deviceInfo.getNickName() != null) {
                            intent.putExtra("user_name", deviceInfo.getNickName());
                        }
                        intent.putExtra("user_avatar", deviceInfo.getAvatarURL());
                    }
                    startActivityForResult(intent, SET_DEVICE_INFO);
                    rightToLeft();
                    break;
                // Uses the same result rule as the back key in onKeyDown.
                case R.id.btn_back:
                    if (isUpdateCover || from != null) {
                        intent = new Intent();
                        intent.putExtra("edit_udid", udid);
                        setResult(1001, intent);
                    }
                    finish();
                    leftToRight();
                    break;
                case R.id.btn_complete:
                    updateInfo(udid);
                    break;
                case R.id.rl_bb:
                    intent = new Intent(DeviceInfoActivity.this, DeviceBBInfoActivity.class);
                    intent.putExtra("udid", udid);
                    intent.putExtra("dAppkey", dAppkey);
                    startActivity(intent);
                    rightToLeft();
                    break;
                case R.id.rl_modify_wifi:
                    intent = new Intent(DeviceInfoActivity.this, ConnectNetworkFirstStepActivity.class);
                    startActivity(intent);
                    rightToLeft();
                    break;


                case R.id.rlSolution:
                    intent = new Intent(DeviceInfoActivity.this, HelpActivity.class);
                    startActivity(intent);
                    rightToLeft();
                    break;
                case R.id.rl_ubind:
                    showUbindDialog();
                    break;
                case R.id.rl_bind_user_manage:
                    intent = new Intent(DeviceInfoActivity.this, BindUserManageActivity.class);
                    intent.putExtra("udid", udid);
                    intent.putExtra("dAppkey", dAppkey);
                    startActivity(intent);
                    rightToLeft();
                    break;
                case R.id.rl_alarm_clock_mg:
                    intent = new Intent(DeviceInfoActivity.this, AlarmClockMgActivity.class);
                    intent.putExtra("udid", udid);
                    startActivity(intent);
                    rightToLeft();
                    break;
                case R.id.rl_device_sleep:
                    // -2 comes from the status reply. Any other value, including the initial -1
                    // before status arrives, opens the picker.
                    if (current_sleep_time == -2) {
                        //不支持
                        Toaster.showShortToast(DeviceInfoActivity.this, "您的设备还不支持这个功能");
                    } else {
                        showSleepTimePop(v);
                    }
                    break;
                // Clears the per-account TTS flag before leaving, so the badge is hidden on
                // return. The voice id, with 0 turned into 2, is saved to preferences and passed
                // to the next screen.
                case R.id.rl_change_tts_model_mg: {
                    String aid = SharedPreferencesHelper.getAccountId(DeviceInfoActivity.this);
                    SharedPreferencesUtils.setTTSFuctionState(DeviceInfoActivity.this, false, aid);
                    intent = new Intent(DeviceInfoActivity.this, TtsChangeActivity.class);
                    intent.putExtra("udid", udid);
                    if (ttsPronouncePersonId == 0) {
                        ttsPronouncePersonId = 2;
                    }
                    SharedPreferencesUtils.setTTSId(DeviceInfoActivity.this, String.valueOf(ttsPronouncePersonId));
                    intent.putExtra("ttsPronouncePersonId", ttsPronouncePersonId);
                    startActivityForResult(intent, SET_TTS);
                    rightToLeft();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Discards any earlier popup so only one sleep picker exists, then builds a list of six fixed
     * choices and passes the current setting to the adapter.
     */
    private void showSleepTimePop(View v) {
        if (mSleepTimePopBottom != null) {
            if (mSleepTimePopBottom.isShowing()) {
                mSleepTimePopBottom.dismiss();
            }
            mSleepTimePopBottom = null;
        }
        //-2 表示设备不支持
        int[] start_time = {-1, 10, 20, 30, 60, 90};
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_set_device_sleep_time, null);
        ListView mLvSleepTime = (ListView) layout.findViewById(R.id.lv_time);
        SetDeviceSleepTimeAdapter mSleepTimePopAdapter = new SetDeviceSleepTimeAdapter(this, start_time, current_sleep_time);
        mLvSleepTime.setAdapter(mSleepTimePopAdapter);
        mSleepTimePopBottom = new PopupWindow(layout);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mSleepTimePopBottom.dismiss();
                return true;
            }
        });
        mSleepTimePopBottom.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mSleepTimePopBottom.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        mSleepTimePopBottom.setTouchable(true);
        mSleepTimePopBottom.setFocusable(true);
        mSleepTimePopBottom.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        mSleepTimePopBottom.setBackgroundDrawable(dw);
        mSleepTimePopBottom.setAnimationStyle(R.style.Animations_GrowFromBottom);
        // Anchored at the bottom, centred horizontally, with the grow-from-bottom animation.
        mSleepTimePopBottom.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Dismisses mSleepTimePopBottom, so it must only be called after showSleepTimePop has created
     * that popup. The request is skipped when the choice equals current_sleep_time: picking 30
     * while 30 is current sends nothing.
     */
    public void setDeviceSleepTime(int time) {
        // Kept so the DEVICESLEEPTIME reply can adopt it on success.
        select_time = time;
        mSleepTimePopBottom.dismiss();
        if (current_sleep_time != time) {
            HttpUtils.setDeviceSleepTime(udid, time, this, DEVICESLEEPTIME, okCallBack);
        }
    }

    @Override
    public void onGlobalLayout() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The voice screen's OK result updates ttsPronouncePersonId, keeping the old id if the
        // extra is missing.
        if (requestCode == SET_TTS && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ttsPronouncePersonId = data.getIntExtra("ttsPronouncePersonId", ttsPronouncePersonId);
            }
        } else if (requestCode == SET_DEVICE_INFO && resultCode == Activity.RESULT_OK) {
            // The detail screen's OK result marks isUpdateCover and refetches only device info;
            // the status is not requested again.
            isUpdateCover = true;
            List<DeviceUniqueInfo> datas = new ArrayList<>();
            DeviceUniqueInfo deviceUniqueInfo = new DeviceUniqueInfo();
            if (!TextUtils.isEmpty(dAppkey)) {
                deviceUniqueInfo.setdAppkey(dAppkey);
            }
            if (!TextUtils.isEmpty(udid)) {
                deviceUniqueInfo.setUdid(udid);
            }
            datas.add(deviceUniqueInfo);
            getDeviceInfo(datas);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up a drawable id by field name on R.drawable. A missing name or any reflection error
     * returns icon_battery_off.
     */
    private int getResourceByReflect(String imageName) {
        int resourceId = R.drawable.icon_battery_off;
        try {
            Class drawable = R.drawable.class;
            Field field = drawable.getField(imageName);
            // The argument to getInt is ignored because R fields are static.
            resourceId = field.getInt(field.getName());
        } catch (Exception e) {
        }
        return resourceId;
    }

    /**
     * Requests the voice list for udid. The GET_PRON_LIST branch of okCallBack opens
     * TtsChangeActivity with the result.
     */
    private void getPronList(String udid) {
        HttpUtils.getPronList(udid, this, GET_PRON_LIST, okCallBack);
    }

}
