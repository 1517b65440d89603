/*
 * Connects to the Huawei Mobile Services push API and passes registration results and pass-through
 * messages to one static IMsgCallBack. initHwPush stores the callback, builds a static
 * HuaweiApiClient that reports back to this instance, and starts connecting. onConnected then
 * requests a token, and the push service delivers it through onToken, which reports onRegisterSuc.
 * A failed connection reports onRegisterFail. The client and callback are static, so every
 * instance of this class sees the same pair, and unInitHwPush disconnects the client and clears
 * the callback.
 */
package com.altemex.lib.push.hms;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.PushReceiver;
import com.huawei.hms.support.api.push.TokenResult;
import com.altemex.lib.push.intf.IMsgCallBack;
import com.altemex.unikar.karlibrary.util.JsonParseUtil;

public class HwPushClient extends PushReceiver implements HuaweiApiAvailability.OnUpdateListener,
        HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {

    public static final int RECEIVE_PUSH_MSG = 0x100;
    public static final int RECEIVE_TOKEN_MSG = 0x101;
    public static final int RECEIVE_NOTIFY_CLICK_MSG = 0x102;
    public static final int RECEIVE_TAG_MSG = 0x103;
    public static final int RECEIVE_STATUS_MSG = 0x104;
    public static final int OTHER_MSG = 0x105;
    public static final String TAG = "HwPushClient";
    public final static String NORMAL_MSG_ENABLE = "normal_msg_enable";
    public final static String NOTIFY_MSG_ENABLE = "notify_msg_enable";
    /**
     * Shared static client; it is null until initHwPush runs and keeps its reference after
     * unInitHwPush.
     */
    public static HuaweiApiClient huaweiApiClient;
    /**
     * Null before initHwPush and after unInitHwPush, which is why each use checks it first.
     */
    private static IMsgCallBack callBack;

    /**
     * Returns at once when there is no live connection; otherwise the state request runs on a new
     * thread, and onPushState is where this class receives push state.
     */
    private void getState() {
        if (!isConnected()) {
            Log.d(TAG, "get push state failed, HMS is disconnect.");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                HuaweiPush.HuaweiPushApi.getPushState(huaweiApiClient);
            }
        }.start();
    }

    private void getToken() {
        if (!isConnected()) {
            Log.d(TAG, "get token failed, HMS is disconnect.");
            return;
        }
        // The request completes asynchronously; registration success reaches callBack from
        // onToken, not from this result callback.
        HuaweiPush.HuaweiPushApi.getToken(huaweiApiClient).setResultCallback(new ResultCallback<TokenResult>() {

            @Override
            public void onResult(TokenResult result) {
                result.getTokenRes().getToken();
            }
        });
    }

    /**
     * True only when initHwPush has built a client and that client is currently connected.
     */
    public static boolean isConnected() {
        return huaweiApiClient != null && huaweiApiClient.isConnected();
    }

    /**
     * One flag switches both pass-through (normal) and notification message receipt together.
     */
    private void setPassByMsg(boolean enable) {
        HuaweiPush.HuaweiPushApi.enableReceiveNormalMsg(huaweiApiClient, enable);
        HuaweiPush.HuaweiPushApi.enableReceiveNotifyMsg(huaweiApiClient, enable);
    }

    /**
     * Calling this again replaces both the static callback and the static client with new ones.
     */
    public void initHwPush(Context context, IMsgCallBack callBack) {
        HwPushClient.callBack = callBack;
        huaweiApiClient = new HuaweiApiClient.Builder(context)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        huaweiApiClient.connect();
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "onConnected, IsConnected: " + huaweiApiClient.isConnected());
        // The token is requested only from here, because getToken returns early while the client
        // is not connected.
        getToken();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "onConnectionFailed, ErrorCode: " + result.getErrorCode());
        if (callBack != null) {
            // Reports the channel name "HUAWEI" together with the HMS error code.
            callBack.onRegisterFail("HUAWEI", result.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended, cause: " + cause + ", IsConnected: " + huaweiApiClient.isConnected());
    }

    @Override
    public void onUpdateFailed(ConnectionResult result) {
        Log.i(TAG, "onUpdateFailed, ErrorCode: " + result.getErrorCode());
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        Log.d(TAG, "extras:" + JsonParseUtil.object2Json(extras));
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event)
                || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing id defaults to 0, and 0 is treated as no notification to cancel.
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i(TAG, "收到通知栏消息点击事件,notifyId:" + notifyId);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            extras.getString("pushMsg");
        }
        // The superclass handling runs after the local handling for every event type.
        super.onEvent(context, event, extras);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // The payload is decoded as UTF-8 for the log and again for the callback; any
            // exception is printed, and the method always returns false.
            Log.d(TAG, "Receive a Push pass-by message： " + new String(msg, "UTF-8"));
            if (callBack != null) {
                callBack.onReceiverPusMsg("HUAWEI", new String(msg, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is only logged; the callback receives just the channel name and the token.
        String belongId = extras.getString("belongId");
        Log.d(TAG, "get token and belongId successful, token = " + token + ",belongId = " + belongId);
        if (callBack != null) {
            callBack.onRegisterSuc("HUAWEI", token);
        }
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        try {
            Log.d(TAG, "The current push status： " + (pushState ? "Connected" : "Disconnected"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects without clearing the client reference, so isConnected reports that client's own
     * state afterwards.
     */
    public void unInitHwPush(Context context) {
        if (huaweiApiClient != null) {
            huaweiApiClient.disconnect();
        }
        callBack = null;
    }

}
