/*
 * Binds reused page views to the device data that MyDeviceFragment holds: devInfoList,
 * deviceStatusList, deviceBasicInfoList, myDeviceBean and current_udid are read each time a page
 * is bound, so the adapter keeps no copy of its own. The page count comes from the pages list, and
 * every position at or past the end of devInfoList is bound as the add-device page. sortData
 * changes the fragment's shared list order and current device in place. Because getItemPosition
 * returns POSITION_NONE, notifyDataSetChanged makes the pager create every page again, which runs
 * bind with the latest fragment data.
 */
package com.altemex.karrobot.adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.DeviceBasicInfo;
import com.altemex.karrobot.model.DeviceInfoBean;
import com.altemex.karrobot.model.DeviceStatusBean;
import com.altemex.karrobot.model.MyDeviceBean;
import com.altemex.karrobot.ui.BaseActivity;
import com.altemex.karrobot.ui.ConnectNetworkFirstStepActivity;
import com.altemex.karrobot.ui.DeviceInfoActivity;
import com.altemex.karrobot.ui.MyDeviceFragment;
import com.altemex.karrobot.util.ImageLoaderUtils;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;

import java.util.List;

/**
 * Pages of the bound devices: one page per entry of the fragment's devInfoList, showing its
 * avatar, name and online/battery state, then one page to add a device. Tapping a device page
 * makes it the current device and opens its management screen, tapping the last page the Wi-Fi
 * setup; both answer to the fragment under request code 1000.
 */
public class DevicePagerAdapter extends PagerAdapter {
    /**
     * Views given by the caller and reused for the adapter's whole life; their number alone sets
     * getCount, even when devInfoList is shorter.
     */
    private final List<View> pages;
    private final MyDeviceFragment fragment;
    private final BaseActivity activity;

    public DevicePagerAdapter(List<View> pages, MyDeviceFragment fragment, BaseActivity activity) {
        this.pages = pages;
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Makes the device at position the current one: it moves to the front of the list, is stored
     * as the selected udid and appkey, and the new order is kept for the fragment's
     * flushViewDatas.
     */
    public void sortData(int position) {
        List<DeviceInfoBean.DeviceInfo> list = fragment.devInfoList;
        // A negative index, which indexOf returns for a device no longer in the list, or a missing
        // list leaves the selection unchanged.
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        // Removing and then inserting at the front moves the chosen device first and keeps the
        // others in order: [A, B, C] with position 2 becomes [C, A, B].
        DeviceInfoBean.DeviceInfo info = list.remove(position);
        list.add(0, info);
        fragment.current_udid = info.getUdid();
        SharedPreferencesHelper.setUdId(activity, info.getUdid());
        // appKeyOf gives "" when the udid is not among the bound devices, so an empty appkey is
        // stored in that case.
        SharedPreferencesHelper.setDeviceAppkey(activity, appKeyOf(info.getUdid()));
        fragment.sortListData(list);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are bound again on every notifyDataSetChanged, so new statuses show at once.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        // A view can have only one parent, and addView throws if the page is still attached, so it
        // is detached first.
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        bind(page, position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void bind(View page, int position) {
        ImageView avatar = (ImageView) page.findViewById(R.id.img_device_avatar);
        TextView name = (TextView) page.findViewById(R.id.tv_device_name);
        TextView state = (TextView) page.findViewById(R.id.tv_device_state);
        List<DeviceInfoBean.DeviceInfo> list = fragment.devInfoList;
        // A missing list or a position past its end gets the add page, so with two devices and
        // three pages, position 2 is the add page.
        if (list == null || position >= list.size()) {
            // Pages are reused, so the tag left by an earlier device binding is cleared before the
            // fixed add icon is set.
            avatar.setTag(null);
            avatar.setImageResource(R.drawable.icon_add);
            name.setText(R.string.device_page_add);
            state.setText("");
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.startActivityForResult(new Intent(activity, ConnectNetworkFirstStepActivity.class), 1000);
                    activity.rightToLeft();
                }
            });
            return;
        }
        final DeviceInfoBean.DeviceInfo info = list.get(position);
        final String udid = info.getUdid();
        // An empty or null nickname falls back to the udid as the shown name.
        name.setText(TextUtils.isEmpty(info.getNickName()) ? udid : info.getNickName());
        ImageLoaderUtils.getInstance().getImgFromNetByUrl(info.getAvatarURL(), avatar, R.drawable.icon_avatar1);
        String text = stateOf(udid);
        // Only the device matching current_udid gets the current prefix, two spaces before its
        // state text.
        if (udid != null && udid.equals(fragment.current_udid)) {
            text = activity.getString(R.string.device_page_current) + "  " + text;
        }
        state.setText(text);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up again at click time, because earlier sortData calls
                // may have reordered the list since this page was bound.
                sortData(fragment.devInfoList.indexOf(info));
                Intent intent = new Intent(activity, DeviceInfoActivity.class);
                intent.putExtra("udid", udid);
                intent.putExtra("dAppkey", appKeyOf(udid));
                intent.putExtra("from", "my_device");
                fragment.startActivityForResult(intent, 1000);
                activity.rightToLeft();
            }
        });
    }

    /**
     * Online state from the pushed/queried statuses, battery from the device status answer.
     */
    private String stateOf(String udid) {
        // 0 means no answer yet. The status list is read first, and within each list the last
        // entry matching the udid wins.
        int online = 0;
        if (fragment.deviceStatusList != null) {
            for (DeviceStatusBean.DeviceStatus status : fragment.deviceStatusList) {
                if (udid != null && udid.equals(status.getUdid())) {
                    online = status.getOnline();
                }
            }
        }
        String battery = null;
        if (fragment.deviceBasicInfoList != null) {
            for (DeviceBasicInfo basic : fragment.deviceBasicInfoList) {
                if (udid != null && udid.equals(basic.getUdid())) {
                    // Basic info gives the online value only when the status list gave none, but
                    // it always supplies the battery text.
                    if (online == 0) {
                        online = basic.getOnline();
                    }
                    battery = basic.getBatPer();
                }
            }
        }
        // Example: status online 0, basic online 1 and batPer "85%" give the device_page_online
        // text, two spaces, the device_electricity text, a space and "85%".
        if (online == 2) {
            return activity.getString(R.string.device_off_line);
        }
        // Any value other than 1 or 2, including 0 when neither list knows the udid, shows the
        // unknown text.
        if (online != 1) {
            return activity.getString(R.string.unknown_electricity_title);
        }
        String text = activity.getString(R.string.device_page_online);
        // "-1%" is the charging marker, so charging replaces the percentage.
        if ("-1%".equals(battery)) {
            return text + "  " + activity.getString(R.string.charging);
        }
        if (!TextUtils.isEmpty(battery)) {
            return text + "  " + activity.getString(R.string.device_electricity) + " " + battery;
        }
        return text;
    }

    private String appKeyOf(String udid) {
        MyDeviceBean bean = fragment.myDeviceBean;
        if (bean != null && bean.getSet() != null) {
            for (MyDeviceBean.Udid item : bean.getSet()) {
                if (udid != null && udid.equals(item.getUdid())) {
                    return item.getdAppkey();
                }
            }
        }
        // No bean, no set or no matching udid all give an empty appkey.
        return "";
    }
}
