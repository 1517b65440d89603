/*
 * Single entry point for push. initPushClient picks the channel by manufacturer: HMS through
 * HwPushClient on Huawei devices, and otherwise an MQTT channel built from the PushParam fields.
 * Both paths report into the private msgCallBack, which logs registrations and forwards them,
 * along with messages, to the listener set by setPushListener. The MQTT channel reaches
 * msgCallBack through channelListener, tagged "MQTT". Events that arrive while no listener is set
 * are dropped, so set the listener before calling initPushClient.
 */
package com.altemex.lib.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.altemex.lib.push.bean.PushParam;
import com.altemex.lib.push.hms.HwPushClient;
import com.altemex.lib.push.intf.IMsgCallBack;
import com.altemex.lib.push.mqtt.ChannelListener;
import com.altemex.lib.push.mqtt.MqttTransportChannel;
import com.altemex.lib.push.mqtt.bean.ChannelParams;

/**
 * 推送入口：华为手机走 HMS 推送，其它手机走 MQTT 长连接；收到的消息交给 setPushListener 设置的回调
 */
public class CommonPushManager {
    private static final String TAG = "CommonPushManager";
    public static final String PLATFORM_MQTT = "MQTT";
    public static final String PLATFORM_HUAWEI = "HUAWEI";
    public static final String APP_OS_TYPE = "android";

    private static CommonPushManager instance;
    private IMsgCallBack pushListener;
    /**
     * Stays null on Huawei devices, which is why sendData returns false there.
     */
    private MqttTransportChannel mqttChannel;
    private HwPushClient hwPushClient;

    public static synchronized CommonPushManager getInstance() {
        if (instance == null) {
            instance = new CommonPushManager();
        }
        return instance;
    }

    private CommonPushManager() {
    }

    public void setPushListener(IMsgCallBack listener) {
        this.pushListener = listener;
    }

    public void initPushClient(Context context, PushParam param) {
        // Only the application context is handed to the push clients, since they outlive any
        // single screen.
        Context appContext = context.getApplicationContext();
        // The manufacturer is compared ignoring case, so "HUAWEI" and "Huawei" both match; every
        // other brand takes the MQTT path. A repeated call reuses hwPushClient and initialises it
        // again.
        if (PLATFORM_HUAWEI.equalsIgnoreCase(Build.MANUFACTURER)) {
            if (hwPushClient == null) {
                hwPushClient = new HwPushClient();
            }
            hwPushClient.initHwPush(appContext, msgCallBack);
            return;
        }
        ChannelParams channelParams = new ChannelParams();
        channelParams.setAppKey(param.getAppKey());
        channelParams.setAppSecret(param.getAppSecret());
        channelParams.setToken(param.getToken());
        channelParams.setUdid(param.getUdid());
        // The device udid also serves as tcDeviceId.
        channelParams.setTcDeviceId(param.getUdid());
        channelParams.setExtras(param.getExtras());
        channelParams.setAppOsType(APP_OS_TYPE);
        // The channel is created, and its listener attached, only once; later calls reuse it and
        // call createChannel again with fresh parameters.
        if (mqttChannel == null) {
            mqttChannel = new MqttTransportChannel();
            mqttChannel.setChannelListener(channelListener);
        }
        mqttChannel.createChannel(appContext, channelParams);
    }

    /**
     * 通过 MQTT 通道向服务端上报数据；未使用 MQTT 通道时返回 false
     */
    public boolean sendData(String data) {
        // A null payload is rejected in the same way as a missing channel.
        if (mqttChannel == null || data == null) {
            return false;
        }
        mqttChannel.sendData(data);
        return true;
    }

    private final IMsgCallBack msgCallBack = new IMsgCallBack() {
        @Override
        public void onRegisterSuc(String platform, String token) {
            Log.d(TAG, platform + " register success, token:" + token);
            if (pushListener != null) {
                pushListener.onRegisterSuc(platform, token);
            }
        }

        @Override
        public void onRegisterFail(String platform, int code) {
            Log.d(TAG, platform + " register fail, code:" + code);
            if (pushListener != null) {
                pushListener.onRegisterFail(platform, code);
            }
        }

        @Override
        public void onReceiverPusMsg(String platform, String msg) {
            if (pushListener != null) {
                pushListener.onReceiverPusMsg(platform, msg);
            }
        }
    };

    private final ChannelListener channelListener = new ChannelListener() {
        @Override
        public void onChannelConnected() {
            // The MQTT client id from MqttTransportChannel's static mqttParam is reported as the
            // token; it is null while mqttParam is unset.
            String clientId = MqttTransportChannel.mqttParam == null ? null
                    : MqttTransportChannel.mqttParam.getClientid();
            msgCallBack.onRegisterSuc(PLATFORM_MQTT, clientId);
        }

        @Override
        public void onChannelConnectFail(String reason) {
            Log.e(TAG, "mqtt connect fail:" + reason);
            // MQTT failures carry only a text reason, which goes to the log; listeners receive -1
            // as the code.
            msgCallBack.onRegisterFail(PLATFORM_MQTT, -1);
        }

        @Override
        public void onReceivedMsg(int type, String msg) {
            // The message type is dropped; only the text is forwarded.
            msgCallBack.onReceiverPusMsg(PLATFORM_MQTT, msg);
        }
    };
}
