/*
 * Hosts a four-page story home screen: a ViewPager of device, recommendation, collection and
 * history fragments with tab labels, a sliding underline, and a status icon that shows whether the
 * bound device is online and playing. onAttach must store the activity before onCreateView calls
 * initLayout, which builds the pages and tabs. Device status is fetched over HTTP on resume and
 * when the fragment is shown again. The callback saves the returned list in shared preferences and
 * sets the icon, and onClick and updateDeviceStatus later read that saved list.
 */
package com.altemex.karrobot.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.DeviceStatusBean;
import com.altemex.karrobot.util.DialogUtils;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.karrobot.util.Toaster;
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

public class StoryHomeFragment extends BaseFragment {
    String TAG = StoryHomeFragment.class.getSimpleName();
    private View view;
    TextView tv_device, tv_recommend, tv_collection, tv_history;
    RelativeLayout rl_select;
    ImageView iv_status;
    ViewPager vp_story;
    View view_line;
    private FragmentAdapter adapter;
    private List<Fragment> fragments;
    /**
     * Request tag passed to HttpUtils and compared in okCallBack.onResponse to route the device
     * status response.
     */
    private final String QUERY_DEVICE_STATUS = "query_device_status";
    /**
     * X offset of the underline after the last tab animation, used as the start of the next
     * TranslateAnimation. It takes the values -w, 0, w and 2w, where w is view_line's width, for
     * tabs 0 to 3. It starts at 0, which matches the default recommend tab.
     */
    private float current_pos = 0;
    /**
     * Kept in a field so the pager listener and the status callbacks can forward refreshes to the
     * same instance that initLayout adds as page 0.
     */
    public MyDeviceFragment myDeviceFragment;
    /**
     * Used as the context for preferences, HTTP calls and intents, and cast to FragmentActivity to
     * get the fragment manager.
     */
    protected Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views already in the container before inflating. The inflated view is not
        // attached here because the framework attaches the returned view.
        container.removeAllViews();
        view = inflater.inflate(R.layout.fragment_story, container, false);
        initLayout(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the icon's status and has the device page reload its own status each time the
        // fragment resumes.
        queryDeviceStatus();
        if (myDeviceFragment != null) {
            myDeviceFragment.getDeviceStatus();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not run onResume, so the same refresh is repeated here,
        // and the device page also reloads its bound devices.
        if (hidden == false) {
            queryDeviceStatus();
            if (myDeviceFragment != null) {
                myDeviceFragment.getDeviceStatus();
                myDeviceFragment.getMyBindDevice();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must run before onCreateView, since initLayout reads mActivity.
        mActivity = activity;
    }

    private void initLayout(View view) {
        tv_device = (TextView) view.findViewById(R.id.tv_device);
        tv_recommend = (TextView) view.findViewById(R.id.tv_recommend);
        tv_collection = (TextView) view.findViewById(R.id.tv_collection);
        tv_history = (TextView) view.findViewById(R.id.tv_history);
        iv_status = (ImageView) view.findViewById(R.id.iv_status);
        rl_select = (RelativeLayout) view.findViewById(R.id.rl_select);
        vp_story = (ViewPager) view.findViewById(R.id.vp_story);
        //选中标签的下划线
        view_line = view.findViewById(R.id.view_line);
        // The order here fixes the page indices: 0 device, 1 recommend, 2 collection, 3 history.
        // onClick and onTabChange use these indices directly.
        fragments = new ArrayList<>();
        myDeviceFragment = new MyDeviceFragment();
        fragments.add(myDeviceFragment);
        fragments.add(new StoryRecommendFragment());
        fragments.add(new CollectionFragment());
        fragments.add(new HistoryFragment());
        vp_story.setOnPageChangeListener(pageChangeListener);
        adapter = new FragmentAdapter(((FragmentActivity) mActivity).getSupportFragmentManager());
        vp_story.setAdapter(adapter);
        view.findViewById(R.id.iv_search).setOnClickListener(this);
        tv_device.setOnClickListener(this);
        iv_status.setOnClickListener(this);
        tv_recommend.setOnClickListener(this);
        tv_collection.setOnClickListener(this);
        tv_history.setOnClickListener(this);
        // Opens on the recommend page by default.
        vp_story.setCurrentItem(1);
        adapter.notifyDataSetChanged();
        iv_status.setVisibility(View.VISIBLE);
        //判断是否绑定卡若,没有绑定默认进入我的设备
        String udid = SharedPreferencesHelper.getUdId(mActivity);
        // With no bound device udid stored, the device page is shown instead.
        if (udid == null || udid.equals("")) {
            vp_story.setCurrentItem(0);
            adapter.notifyDataSetChanged();
            // onTabChange is delayed 300 ms so that layout has a chance to run and
            // view_line.getWidth() is no longer 0 when the underline offset is computed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTabChange(0);
                }
            }, 300);

        }
    }

    public void queryDeviceStatus() {
        // Reads the stored list of device identities. If it is missing or empty, the list falls
        // back to a single entry built from the current udid and device appkey.
        List<DeviceUniqueInfo> uniqueInfos = JsonParseUtil.json2DeviceUniqueInfoArray(SharedPreferencesUtils.getUserUdid(mActivity));
        if (uniqueInfos == null || uniqueInfos.size() == 0) {
            if (uniqueInfos == null) {
                uniqueInfos = new ArrayList<>();
            }
            DeviceUniqueInfo deviceUniqueInfo = new DeviceUniqueInfo();
            deviceUniqueInfo.setUdid(SharedPreferencesHelper.getUdId(mActivity));
            deviceUniqueInfo.setdAppkey(SharedPreferencesHelper.getDeviceAppkey(mActivity));
            uniqueInfos.add(deviceUniqueInfo);
        }
        if (uniqueInfos == null || uniqueInfos.size() == 0) {
            return;
        }
        // The result arrives in okCallBack, tagged with QUERY_DEVICE_STATUS.
        HttpUtils.queryDeviceStatusNew(mActivity, uniqueInfos, QUERY_DEVICE_STATUS, okCallBack);

    }

    /**
     * View点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Each tab label selects its page by index. The search icon and status icon start
        // activities with a left-push transition.
        switch (v.getId()) {
            case R.id.iv_search:
                Intent intent_search = new Intent(mActivity, SearchActivity.class);
                startActivity(intent_search);
                mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.tv_device:
                vp_story.setCurrentItem(0);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_recommend:
                vp_story.setCurrentItem(1);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_collection:
                vp_story.setCurrentItem(2);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_history:
                vp_story.setCurrentItem(3);
                adapter.notifyDataSetChanged();
                break;
            // The device counts as offline only if the saved status list has an entry with the
            // bound udid and online == 2. A missing list or missing entry counts as online.
            // Example: saved [{udid A, online 2}] with bound udid A shows the offline toast, while
            // bound udid B opens MusicActivity.
            case R.id.iv_status:
                String udid = SharedPreferencesHelper.getUdId(mActivity);
                if (udid == null || udid.equals("")) {//未绑定时提示先绑定设备
                    Toaster.showShortToast(mActivity, "请先绑定设备");
                } else {
                    boolean isOnline = true;
                    List<DeviceStatusBean.DeviceStatus> statusList = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(mActivity));
                    if (statusList != null) {
                        for (DeviceStatusBean.DeviceStatus ds : statusList) {
                            if (udid.equals(ds.getUdid())) {
                                if (ds.getOnline() == 2) {//不在线
                                    isOnline = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isOnline) {
                        Toaster.showShortToast(mActivity, getString(R.string.device_off_line));
                    } else {
                        Intent intent = new Intent(mActivity, MusicActivity.class);
                        intent.putExtra("isCP", false);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
                break;
        }
    }

    /**
     * Precondition: state is a page index from 0 to 3. Tab k moves the underline to (k-1)*w, where
     * w is view_line's width. Example with w = 180: going from tab 1 (offset 0) to tab 3 animates
     * from 0 to 360 and stores 360 in current_pos. The selected label turns #11BBFF and the other
     * labels #202020.
     */
    private void onTabChange(int state) {
        TranslateAnimation animation = null;
        switch (state) {
            case 0:
                animation = new TranslateAnimation(current_pos, -view_line.getWidth(), 0, 0);
                current_pos = -view_line.getWidth();
                tv_device.setTextColor(Color.parseColor("#11BBFF"));
                tv_recommend.setTextColor(Color.parseColor("#202020"));
                tv_collection.setTextColor(Color.parseColor("#202020"));
                tv_history.setTextColor(Color.parseColor("#202020"));
                break;
            case 1:
                animation = new TranslateAnimation(current_pos, 0, 0, 0);
                current_pos = 0;
                tv_device.setTextColor(Color.parseColor("#202020"));
                tv_recommend.setTextColor(Color.parseColor("#11BBFF"));
                tv_collection.setTextColor(Color.parseColor("#202020"));
                tv_history.setTextColor(Color.parseColor("#202020"));
                break;
            case 2:
                animation = new TranslateAnimation(current_pos, view_line.getWidth(), 0, 0);
                current_pos = view_line.getWidth();
                tv_device.setTextColor(Color.parseColor("#202020"));
                tv_recommend.setTextColor(Color.parseColor("#202020"));
                tv_collection.setTextColor(Color.parseColor("#11BBFF"));
                tv_history.setTextColor(Color.parseColor("#202020"));
                break;
            case 3:
                animation = new TranslateAnimation(current_pos, view_line.getWidth() * 2, 0, 0);
                current_pos = view_line.getWidth() * 2;
                tv_device.setTextColor(Color.parseColor("#202020"));
                tv_recommend.setTextColor(Color.parseColor("#202020"));
                tv_collection.setTextColor(Color.parseColor("#202020"));
                tv_history.setTextColor(Color.parseColor("#11BBFF"));
                break;
        }
        // A TranslateAnimation does not move the view itself, so fillAfter keeps rl_select drawn
        // at the end offset. current_pos records that offset so the next animation starts from it.
        animation.setFillAfter(true);
        animation.setDuration(300);
        rl_select.startAnimation(animation);
    }

    /**
     * ViewPager变化事件处理
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            onTabChange(position);
            // Selecting the device page refreshes its data, but only after its adapter exists.
            if (position == 0 && myDeviceFragment != null && myDeviceFragment.adapter != null) {
                myDeviceFragment.flushViewDatas();
                myDeviceFragment.adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void initData() {

    }

    /**
     * ViewPager适配器
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returning null saves no page state into the pager's saved state.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instances, so each position always maps to the same fragment
            // object.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Always 4, the size of the list built in initLayout.
            return fragments.size();
        }
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

        @Override
        public void onBefore(Request request, Object tag) {

        }

        @Override
        public void onAfter(Object tag) {
            // Runs after each request on this callback and dismisses any dialog shown through
            // DialogUtils.
            DialogUtils.dismissDialog();
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // Only responses tagged QUERY_DEVICE_STATUS are handled.
            if (tag.equals(QUERY_DEVICE_STATUS)) {
                DeviceStatusBean deviceStatusBean = JsonParseUtil.json2Object(response.toString(), DeviceStatusBean.class);
                String udid = SharedPreferencesHelper.getUdId(mActivity);
                // The list is saved only when err is 0 and a list is present. That saved JSON is
                // what onClick and updateDeviceStatus read later.
                if (deviceStatusBean != null && deviceStatusBean.getErr() == 0 && deviceStatusBean.getList() != null) {
                    SharedPreferencesUtils.setDeviceStatus(mActivity, JsonParseUtil.object2Json(deviceStatusBean.getList()));
                    if (myDeviceFragment != null) {
                        // Passes null content, so the device page refreshes from its own state.
                        myDeviceFragment.updateDeviceStatus(null);
                    }
                    // The first entry matching the bound udid sets the icon. online == 2 shows
                    // stop. Otherwise playing == 1 shows the animated playing image, and any other
                    // playing value shows stop.
                    for (DeviceStatusBean.DeviceStatus tmp : deviceStatusBean.getList()) {
                        if (tmp.getUdid().equals(udid)) {
                            if (tmp.getOnline() == 2) {//不在线
                                iv_status.setImageResource(R.drawable.home_music_stop);
                            } else {
                                if (tmp.getPlaying() == 1) {//正在播放
                                    // The playing image is an AnimationDrawable, and it is started
                                    // here so its frames run.
                                    iv_status.setImageResource(R.drawable.home_music_playing);
                                    ((AnimationDrawable) iv_status.getDrawable()).start();
                                } else {
                                    iv_status.setImageResource(R.drawable.home_music_stop);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {

        }
    };

    /**
     * Forwards the pushed content to the device page. The icon itself is then set from the saved
     * status list, not from content.
     */
    public void updateDeviceStatus(String content) {
        if (myDeviceFragment != null) {
            myDeviceFragment.updateDeviceStatus(content);
        }

        String udid = SharedPreferencesHelper.getUdId(mActivity);
        List<DeviceStatusBean.DeviceStatus> list = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(mActivity));
        if (list != null) {
            for (DeviceStatusBean.DeviceStatus tmp : list) {
                if (udid.equals(tmp.getUdid())) {
                    if (tmp.getOnline() == 2) {//不在线
                        iv_status.setImageResource(R.drawable.home_music_stop);
                    } else {
                        // Here only playing == 2 shows stop and every other value shows playing.
                        // The response callback, by contrast, shows playing only for 1, so a value
                        // such as 0 shows playing here and stop there.
                        if (tmp.getPlaying() == 2) {//未播放
                            iv_status.setImageResource(R.drawable.home_music_stop);
                        } else {
                            iv_status.setImageResource(R.drawable.home_music_playing);
                            ((AnimationDrawable) iv_status.getDrawable()).start();
                        }
                    }
                    break;
                }
            }
        }
    }
}
