/*
 * Lists the sleep time choices with one CheckedTextView row per entry of times and sends a tapped
 * value to DeviceInfoActivity.setDeviceSleepTime. The ticked row is chosen by comparing each time
 * with current, which is fixed when the adapter is built, so the tick moves only when a new
 * adapter is made with the new value.
 */
package com.altemex.karrobot.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.ui.DeviceInfoActivity;

/**
 * Rows of the sleep time choices: "never" for -1, otherwise minutes. The current value is ticked,
 * and tapping a row sets that value on the device.
 */
public class SetDeviceSleepTimeAdapter extends BaseAdapter {
    private final DeviceInfoActivity activity;
    private final int[] times;
    private final int current;

    public SetDeviceSleepTimeAdapter(DeviceInfoActivity activity, int[] times, int current) {
        this.activity = activity;
        this.times = times;
        this.current = current;
    }

    @Override
    public int getCount() {
        return times.length;
    }

    @Override
    public Object getItem(int position) {
        return times[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform single-choice layout has a CheckedTextView as its root, which makes the
            // cast below valid for both new and recycled rows.
            convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        final int time = times[position];
        CheckedTextView text = (CheckedTextView) convertView;
        if (time == -1) {
            text.setText(R.string.sleep_time_never);
        } else {
            // The minutes are formatted into the sleep_time_minutes string, so 5 fills its
            // placeholder with 5.
            text.setText(activity.getString(R.string.sleep_time_minutes, time));
        }
        text.setChecked(time == current);
        // The listener is set again on every bind so that a recycled row sends the value it now
        // shows, not the value of the row it was before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setDeviceSleepTime(time);
            }
        });
        return convertView;
    }
}
