// Stand-in for Huawei's push SDK (HMS): the broadcast receiver base the app extends. It turns the
// REGISTRATION and RECEIVE broadcasts (see HuaweiPush) into onToken / onPushMsg / onEvent /
// onPushState calls.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_BELONG_ID = "belongId";
    public static final String EXTRA_MSG_DATA = "msg_data";
    public static final String EXTRA_PUSH_STATE = "push_state";
    /** name of an {@link Event} */
    public static final String EXTRA_EVENT = "event_type";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            onToken(context, extras.getString(EXTRA_TOKEN), extras);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if (extras.containsKey(EXTRA_MSG_DATA)) {
                if (HuaweiPush.HuaweiPushApi.normalMsgEnabled) {
                    onPushMsg(context, extras.getByteArray(EXTRA_MSG_DATA), extras);
                }
            } else if (extras.containsKey(EXTRA_PUSH_STATE)) {
                onPushState(context, extras.getBoolean(EXTRA_PUSH_STATE));
            } else if (extras.containsKey(EXTRA_EVENT)) {
                if (HuaweiPush.HuaweiPushApi.notifyMsgEnabled) {
                    onEvent(context, Event.valueOf(extras.getString(EXTRA_EVENT)), extras);
                }
            }
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
