/*
 * Shows the user's bound devices as pages of a ViewPager with a row of dots, loading them through
 * three tagged HTTP requests that share one callback. getMyBindDevice shows a loading overlay and
 * requests the device list. The list response chooses the current device, saves the list to
 * preferences, asks for statuses and sends detail requests in batches of 100. Each detail response
 * merges into devInfoList, moves the current device to the front and rebuilds one page per device
 * plus one, with matching dots. Status responses and push updates refresh the adapter in place. A
 * reload runs on resume, on becoming visible, when the network returns and from the reload icon.
 */
package com.altemex.karrobot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.altemex.hazhirobot.R;
import com.altemex.karrobot.adapter.DevicePagerAdapter;
import com.altemex.karrobot.application.KarApplication;
import com.altemex.karrobot.model.DeviceBasicInfo;
import com.altemex.karrobot.model.DeviceBasicInfoBean;
import com.altemex.karrobot.model.DeviceInfoBean;
import com.altemex.karrobot.model.DeviceStatusBean;
import com.altemex.karrobot.model.MyDeviceBean;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.karrobot.util.Utils;
import com.altemex.unikar.karlibrary.model.DeviceUniqueInfo;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.altemex.unikar.karlibrary.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Passes itself to DevicePagerAdapter and keeps the list state in public fields; the callbacks
 * change these fields and then either set the pager's adapter again or notify it.
 */
public class MyDeviceFragment extends BaseV4Fragment {
    /**
     * Request tags: each request is sent with one of these, the shared callback compares the tag's
     * string to route the reply, and onDestroy cancels pending requests by tag.
     */
    private final String MYDEVICE = "my_device";
    private final String DEVICEINFO = "device_info";
    private final String DEVICESTATUS = "device_status";
    /**
     * Static, so one host reference is shared by every instance of this fragment; it is set in
     * onAttach and cleared in onDetach, which is why most methods return early when it is null.
     */
    private static BaseActivity activity;
    private View view;
    /**
     * The same list object is passed to the adapter in initData, and later it is cleared and
     * refilled before the adapter is set on the pager again.
     */
    private List<View> mListViews = new ArrayList<>();
    LinearLayout circles;
    private ViewPager viewPager;
    public DevicePagerAdapter adapter;
    private RelativeLayout rl_load;//刷新控件
    private ImageView tv_load;
    private TextView tv_freshen;
    private TextView tv_tips;
    private String bind_udid;
    /**
     * Starts from preferences in initData and is rewritten when the device list arrives; the
     * detail response uses it to move the current device to the front.
     */
    public String current_udid = "";//设备唯一标识
    /**
     * Number of pages and dots, where 1 means a single page and no dots; after details load it is
     * the device count plus one.
     */
    public int deviceTotal = 1;
    /**
     * Stays null until a detail response arrives, and is set back to null when the bound set is
     * empty.
     */
    public List<DeviceInfoBean.DeviceInfo> devInfoList;
    public List<DeviceStatusBean.DeviceStatus> deviceStatusList = new ArrayList<>();
    public List<DeviceBasicInfo> deviceBasicInfoList = new ArrayList<>();
    public MyDeviceBean myDeviceBean = new MyDeviceBean();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so views and data are set up only
        // on the first inflation and later calls return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_my_device, container, false);
            initView();
            initData();
            bind_udid = null;
        }
        // Registered on every call to onCreateView but removed only in onDestroy.
        KarApplication.getInstance().addOnNetWorkChangeListener(onNetWorkChangeListener);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public MyDeviceFragment() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure here, such as a host that is not a HomeActivity or a null host, is swallowed
        // so that the reload below still runs.
        try {
            ((HomeActivity) activity).setPushListener();
        } catch (Exception e) {
        }
        // Reloads on every resume, so returning from the add or edit screens refreshes the list.
        getMyBindDevice();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The status request uses the device set from the previous list load and sends nothing
            // before one exists; the reload that follows fetches a fresh list.
            getDeviceStatus();
            getMyBindDevice();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity mactivity) {
        super.onAttach(mactivity);
        // Below Android M only this overload assigns the host, and from M on only the Context
        // overload does, so each API level assigns through one path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            activity = (BaseActivity) mactivity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof Activity) {
            activity = (BaseActivity) context;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach see null and return early.
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests that carry the list and detail tags.
        OkHttpUtils.getInstance().cancelTag(MYDEVICE);
        OkHttpUtils.getInstance().cancelTag(DEVICEINFO);
        KarApplication.getInstance().removeOnNetWorkChangeListener(onNetWorkChangeListener);
    }

    private void initView() {
        circles = (LinearLayout) view.findViewById(R.id.circles);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        rl_load = (RelativeLayout) view.findViewById(R.id.rl_load);
        tv_load = (ImageView) view.findViewById(R.id.tv_load);
        // Disabled at first; it is enabled only when an error state shows the reload image.
        tv_load.setEnabled(false);
        tv_freshen = (TextView) view.findViewById(R.id.tv_freshen);
        tv_tips = (TextView) view.findViewById(R.id.tv_tips);

        view.findViewById(R.id.btnAddDevice).setOnClickListener(clickListener);
    }

    private void initData() {

        // Reads the previous selection and the cached statuses from preferences, so the adapter
        // has them before any network reply arrives.
        current_udid = SharedPreferencesHelper.getUdId(activity);
        deviceStatusList = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(activity));

        adapter = new DevicePagerAdapter(mListViews, this, activity);
        viewPager.setOnPageChangeListener(this.pageChangeListener);
        // Below KitKat the pager draws in software; otherwise it keeps three pages on each side of
        // the current one alive and leaves a 20dp gap between pages.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            viewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            viewPager.setOffscreenPageLimit(3);
            viewPager.setPageMargin(Utils.dip2px(activity, 20));
        }


        tv_load.setOnClickListener(clickListener);
    }

    KarApplication.OnNetWorkChangeListener onNetWorkChangeListener = new KarApplication.OnNetWorkChangeListener() {
        @Override
        public void onNetWorkStatusChange(int net_work_status) {
            // -1 means no network
            if (net_work_status != -1) {
                getMyBindDevice();
            }
        }
    };

    /**
     * 更新设备状态字符串
     */
    public void updateDeviceStatus(String pushContent) {
        //根据广播更新设备列表界面显示
        if (adapter != null && activity != null) {
            // Statuses are read back from preferences, not from the push text, so this only
            // redraws what is already stored.
            deviceStatusList = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(activity));
            adapter.notifyDataSetChanged();
        }
        // The push is parsed as a JSON object with an integer id; bad JSON or a missing id is
        // caught and leaves -1, so nothing reloads. Only id 1011 reloads the list, e.g.
        // {"id":1011} calls getMyBindDevice.
        if(!TextUtils.isEmpty(pushContent)){
            int pushId = -1;
            JsonParser jsonParser=new JsonParser();
            try {
            JsonObject jsonObject=(JsonObject) jsonParser.parse(pushContent);
            pushId = jsonObject.get("id").getAsInt();
            }catch (Exception e){

            }
            if(pushId==1011){
                getMyBindDevice();
            }
        }

    }


    /**
     * Handles the add button and the reload icon; the add flow is started with request code 1000,
     * which onActivityResult checks.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnAddDevice:
                    Intent intent = new Intent(activity, ConnectNetworkFirstStepActivity.class);
                    startActivityForResult(intent, 1000);
                    activity.rightToLeft();
                    break;
                case R.id.tv_load:
                    getMyBindDevice();
                    break;
                default:
                    break;
            }
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only selection is handled: the dot for the newly selected page is highlighted.
            setIndicator(position);
        }
    };

    /**
     * 获取设备详细信息(批量获取)
     */
    private void getDeviceInfo(List<DeviceUniqueInfo> dataList) {
        // Sends one detail request per call; each batch's reply arrives on its own at the shared
        // callback with the DEVICEINFO tag.
        Log.d("MyDevice", "getDeviceInfo");
        HttpUtils.getDeviceInfoNew(activity, DEVICEINFO, dataList, okCallBack);
    }

    /**
     * 获取设备具体的状态信息
     */
    public void getDeviceStatus() {
        // Needs a host, a loaded non-empty device set and a stored udid, otherwise nothing is
        // sent; the request covers every bound device, not only the current one.
        if (activity != null && myDeviceBean != null && myDeviceBean.getSet() != null && myDeviceBean.getSet().size() != 0) {
            List<DeviceUniqueInfo> dataList = new ArrayList<>();
            String udidString = SharedPreferencesHelper.getUdId(activity);
            if (udidString == null || udidString.equals("")) {
                return;
            }
            current_udid = udidString;
            for (MyDeviceBean.Udid udid : myDeviceBean.getSet()) {
                DeviceUniqueInfo deviceInfo = new DeviceUniqueInfo();
                deviceInfo.setdAppkey(udid.getdAppkey());
                deviceInfo.setUdid(udid.getUdid());
                dataList.add(deviceInfo);
            }

            // Saves the same list as JSON that the list response saves, then requests the statuses
            // for all of them.
            SharedPreferencesUtils.setUserUdid(activity, JsonParseUtil.object2Json(dataList));

            HttpUtils.getDeviceStatusNew(activity, DEVICESTATUS, dataList, okCallBack);
        }
    }

    /**
     * 绑定新设备之后，以及修改设备信息之后，更新设备列表数据。
     * 首先从上一级界面传入的数据中获取到修改的设备Udid，然后重新走一遍网络请求逻辑，
     * 获取设备显示列表数据。结果码1005时刷新当前显示的设备列表。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 is the add flow started by the click listener; results 1001 and 1002 keep the
        // returned edit_udid and reload the whole list.
        if (requestCode == 1000 && (resultCode == 1001 || resultCode == 1002)) {
            if (data != null)
                bind_udid = data.getStringExtra("edit_udid");
            getMyBindDevice();
        }
        // Checked for any request code; it swaps in the order saved by sortListData instead of
        // reloading, when such an order exists.
        if(resultCode == 1005){
            flushViewDatas();
        }

    }

    /**
     * 创建设备数量标识
     */
    private void buildCircles() {
        if (activity == null) {
            return;
        }
        // Old dots are removed first, so rebuilding after a reload does not append to them.
        this.circles.removeAllViews();
        float scale = activity.getResources().getDisplayMetrics().density;
        // Six dp converted to pixels with rounding, e.g. density 2.0 gives 6 * 2 + 0.5 = 12.5,
        // which the cast turns into 12 px.
        int padding = (int) (6 * scale + 0.5f);

        // Dots are drawn only when there are at least two pages, e.g. deviceTotal 4 gives four
        // dots and deviceTotal 1 gives none.
        for (int i = 0; i < this.deviceTotal && this.deviceTotal > 1; i++) {
            ImageView circle = new ImageView(activity);
            circle.setImageResource(R.drawable.icon_scroll1);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            circle.setLayoutParams(layoutParams);
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            this.circles.addView(circle);
        }
        // Highlights the first dot to match page 0.
        setIndicator(0);
    }

    /**
     * 改变设备标识
     */
    private void setIndicator(int index) {
        // Skips indexes beyond the page count and the single-page case, where no dots exist.
        if (index >= deviceTotal || deviceTotal <= 1) {
            return;
        }
        for (int i = 0; i < this.deviceTotal; i++) {
            ImageView circleImageView = (ImageView) this.circles.getChildAt(i);
            // A missing child is skipped; this can happen when deviceTotal has changed since the
            // dots were last built.
            if (circleImageView != null) {
                if (i == index) {
                    circleImageView.setImageResource(R.drawable.icon_scroll2);
                } else {
                    circleImageView.setImageResource(R.drawable.icon_scroll1);
                }
            }
        }
    }



    /**
     * 获取绑定设备列表Udid
     */
    public void getMyBindDevice() {
        // Does nothing while detached, leaving the overlay and pager untouched.
        if (activity == null) {
            return;
        }
        if (rl_load != null) {
            rl_load.setVisibility(View.VISIBLE);
        }
        // Starts the loading animation and disables the icon so it cannot be clicked again while
        // the request runs; the cast needs card_loading to be an animation drawable.
        if (tv_load != null) {
            tv_load.setImageResource(R.drawable.card_loading);
            tv_load.setEnabled(false);
            AnimationDrawable ad = (AnimationDrawable) tv_load.getDrawable();
            ad.start();
        }
        if (tv_freshen != null) {
            tv_freshen.setVisibility(View.INVISIBLE);
        }
        if (tv_tips != null) {
            tv_tips.setText(R.string.add_device_loading);
            tv_tips.setTextColor(Color.parseColor("#dadada"));
        }
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
        }
        if (activity != null)
            HttpUtils.getMyBindDevice(activity, MYDEVICE, okCallBack);
    }

    /**
     * The list reply sends the status request and the detail batches, so one successful list load
     * leads to further calls back into this same object.
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

        @SuppressWarnings("deprecation")
        @Override
        public void onResponse(Object response, Object tag) {
            Log.d("MyDevice", "response:" + JsonParseUtil.object2Json(response));
            // All three requests share this callback, and the tag passed with each tells the
            // responses apart.
            if (tag.toString().equals(MYDEVICE)) {
                if (response != null) {
                    Log.d("MyDevice", "JsonParseUtil:" + JsonParseUtil.object2Json(response));
                    // A null body is treated like a failed parse and falls into the error state
                    // below.
                    myDeviceBean = JsonParseUtil.json2Object(response.toString(), MyDeviceBean.class);
                } else {
                    myDeviceBean = null;
                }

                // Error state: stop the loading animation, switch the icon to the enabled reload
                // image and show the red error tip; the detail and onError paths repeat these
                // steps.
                if (myDeviceBean == null || myDeviceBean.getSet() == null) {
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable ad = (AnimationDrawable) tv_load.getDrawable();
                    ad.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(getResources().getColor(R.color.holo_red_light));
                } else if (myDeviceBean != null && myDeviceBean.getSet() != null) {
                    // Size of the bound set; it is replaced by the detail count plus one once
                    // details arrive.
                    deviceTotal = myDeviceBean.getSet().size();
                    if (activity == null) {
                        return;
                    }
                    if (viewPager == null) {
                        return;
                    }


                    // No bound devices: one placeholder page, no dots, overlay hidden, and neither
                    // status nor detail requests are sent.
                    if (deviceTotal == 0) {
                        devInfoList = null;
                        deviceTotal = 1;
                        mListViews.clear();
                        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_device, null);
                        mListViews.add(view);
                        viewPager.setAdapter(adapter);
                        buildCircles();
                        rl_load.setVisibility(View.GONE);
                        tv_load.setImageResource(R.drawable.card_loading);
                        AnimationDrawable ad = (AnimationDrawable) tv_load.getDrawable();
                        ad.stop();
                    } else {

                        List<DeviceUniqueInfo> dataList = new ArrayList<DeviceUniqueInfo>();

                        //若此时无指定udid, 默认取第一个udid
                        String udid = SharedPreferencesHelper.getUdId(activity);
                        String appKey = SharedPreferencesHelper.getDeviceAppkey(activity);
                        // A stored udid or app key is kept; an empty one falls back to the first
                        // device and is saved, with null turned into an empty string.
                        if (TextUtils.isEmpty(udid)) {
                            udid = myDeviceBean.getSet().get(0).getUdid();
                            udid = udid == null ? "" : udid;
                            SharedPreferencesHelper.setUdId(activity, udid);
                        }
                        if(TextUtils.isEmpty(appKey)){
                            appKey = myDeviceBean.getSet().get(0).getdAppkey();
                            appKey = appKey == null ? "" : appKey;
                            SharedPreferencesHelper.setDeviceAppkey(activity,appKey);
                        }

                        current_udid = udid;
                        boolean currentNotFound = true;
                        // 循环把所有设备udid放到dataList中
                        for (MyDeviceBean.Udid device : myDeviceBean.getSet()) {
                            DeviceUniqueInfo deviceInfo = new DeviceUniqueInfo();
                            deviceInfo.setdAppkey(device.getdAppkey());
                            deviceInfo.setUdid(device.getUdid());
                            dataList.add(deviceInfo);

                            // E.g. stored udid A with devices [B, C]: nothing matches, so after
                            // the loop B becomes current and its app key is saved.
                            if (current_udid.equals(device.getUdid())) {
                                currentNotFound = false;
                            }
                        }
                        if (currentNotFound) {//currentNotFound应对当前用户选择的设备与获取本身设备列表后的设备不同时情况，发生上述状况，默认取列表中的第一个
                            current_udid = myDeviceBean.getSet().get(0).getUdid();
                            SharedPreferencesHelper.setUdId(activity, current_udid);
                            SharedPreferencesHelper.setDeviceAppkey(activity,myDeviceBean.getSet().get(0).getdAppkey());
                        }
                        /**
                         * 将已有的udid保存在sp中，用于获取在线状态
                         */
                        SharedPreferencesUtils.setUserUdid(activity, JsonParseUtil.object2Json(dataList));
                        // The statuses of the stored list: online and playing, then battery.
                        ((HomeActivity) activity).storyHomeFragment.queryDeviceStatus();
                        // Runs after myDeviceBean is set and the list is saved, which its own
                        // checks depend on.
                        getDeviceStatus();


                        // Gives the number of DEVICEINFO requests to send: one per started 100.
                        int page = (deviceTotal + 99) / 100;

                        // Cleared rather than replaced before the batches go out, so every reply
                        // of this load adds to one list.
                        if (devInfoList != null)
                            devInfoList.clear();
                        // 根据数量分批加载
                        for (int i = 0; i < page; i++) {
                            List<DeviceUniqueInfo> batch = new ArrayList<DeviceUniqueInfo>();
                            // 隔100个取一次，最后一页不足100，取完即止。
                            for (int idx = 0; idx < 100; idx++) {
                                // Stops the last batch at the end of the set, e.g. 250 devices
                                // give three batches covering indexes 0-99, 100-199 and 200-249.
                                if (idx + i * 100 >= deviceTotal) {
                                    break;
                                }
                                DeviceUniqueInfo deviceinfo = new DeviceUniqueInfo();
                                deviceinfo.setUdid(myDeviceBean.getSet().get(idx + i * 100).getUdid());
                                deviceinfo.setdAppkey(myDeviceBean.getSet().get(idx + i * 100).getdAppkey());
                                batch.add(deviceinfo);
                            }

                            getDeviceInfo(batch);
                        }
                    }
                }

            } else if (tag.toString().equals(DEVICEINFO)) {
                Log.d("MyDevice", "DEVICEINFO");
                DeviceInfoBean infoBean = JsonParseUtil.json2Object(response.toString(), DeviceInfoBean.class);
                if (activity == null) {
                    return;
                }
                if (infoBean != null && infoBean.getDevInfoList() != null) {
                    // Each successful response adds its batch to the list cleared before the
                    // batches were sent; a device that a batch of an overlapping reload already
                    // added is replaced, so every device is listed once.
                    if (devInfoList == null) {
                        devInfoList = new ArrayList<DeviceInfoBean.DeviceInfo>();
                    }
                    for (DeviceInfoBean.DeviceInfo info : infoBean.getDevInfoList()) {
                        for (int k = devInfoList.size() - 1; k >= 0; k--) {
                            if (devInfoList.get(k).getUdid().equals(info.getUdid())) {
                                devInfoList.remove(k);
                            }
                        }
                    }
                    devInfoList.addAll(infoBean.getDevInfoList());
                    //把当前设备置顶
                    DeviceInfoBean.DeviceInfo currentDevInfo = null;
                    // Finds the device matching current_udid and moves it to index 0; the break
                    // ends the loop right after the removal.
                    for (DeviceInfoBean.DeviceInfo devInfo : devInfoList) {
                        if (devInfo.getUdid().equals(current_udid)) {
                            currentDevInfo = devInfo;
                            devInfoList.remove(devInfo);
                            break;
                        }
                    }
                    if (currentDevInfo != null) {
                        devInfoList.add(0, currentDevInfo);
                        adapter.sortData(0);
                    }
                    // One page more than devices, e.g. three details give four pages and four
                    // dots; each reply rebuilds every page, so with several batches the count
                    // grows as replies arrive.
                    deviceTotal = devInfoList.size() + 1;
                    mListViews.clear();
                    for (int idx = 0; idx < deviceTotal; idx++) {
                        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_device, null);
                        mListViews.add(view);
                    }
                    // Setting the adapter again makes the pager pick up the refilled page list.
                    viewPager.setAdapter(adapter);
                    buildCircles();
                    rl_load.setVisibility(View.GONE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable ad = (AnimationDrawable) tv_load.getDrawable();
                    ad.stop();
                } else {
                    // Missing or unparsable details show the error state but keep the pages and
                    // dots already shown.
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable ad = (AnimationDrawable) tv_load.getDrawable();
                    ad.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(getResources().getColor(R.color.holo_red_light));
                }

            } else if (tag.toString().equals(DEVICESTATUS)) {
                DeviceBasicInfoBean deviceStatusBean = JsonParseUtil.json2Object(response.toString(), DeviceBasicInfoBean.class);
                // Only err 0 together with a list replaces the basic info; any other reply keeps
                // the previous list.
                if (deviceStatusBean != null && deviceStatusBean.getErr() == 0 && deviceStatusBean.getList() != null) {
                    deviceBasicInfoList = deviceStatusBean.getList();
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(Call call, Response response, Exception exception, Object tag) {
            // Only a failed list request is handled; failures of the detail or status requests
            // change nothing on screen.
            if (tag.toString().equals(MYDEVICE)) {
                if (viewPager == null) {
                    return;
                }
                try {
                    // Resets to one placeholder page with no dots, then shows the error state with
                    // the reload icon enabled.
                    deviceTotal = 1;
                    mListViews.clear();
                    View view = LayoutInflater.from(activity).inflate(R.layout.fragment_device, null);
                    mListViews.add(view);
                    viewPager.setAdapter(adapter);
                    buildCircles();
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable ad = (AnimationDrawable) tv_load.getDrawable();
                    ad.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(getResources().getColor(R.color.holo_red_light));
                } catch (Exception e) {
                    // If rebuilding the page throws, only the error state is shown, with a literal
                    // red instead of the resource color.
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable ad = (AnimationDrawable) tv_load.getDrawable();
                    ad.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(Color.parseColor("#ffff4444"));
                }
            }
        }

        @Override
        public void onBefore(Request request, Object tag) {
        }

        @Override
        public void onAfter(Object tag) {

        }
    };

    /**
     * Holds the order given to sortListData for flushViewDatas; the elements are copied in, so
     * later adds or removals on the caller's list do not change it.
     */
    private List<DeviceInfoBean.DeviceInfo> dataShow = new ArrayList<>();
    public void sortListData(List<DeviceInfoBean.DeviceInfo> listData){
        dataShow.clear();
        dataShow.addAll(listData);
    }

    public void flushViewDatas(){
        // Uses the saved order only when details were loaded and an order was saved, then returns
        // the pager to the first page; otherwise the whole list is reloaded.
        if(devInfoList!=null&&dataShow!=null&&dataShow.size()>0){
            devInfoList.clear();
            devInfoList.addAll(dataShow);
            viewPager.setCurrentItem(0);
        }else {
            getMyBindDevice();
        }
    }
}
