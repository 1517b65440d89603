/*
 * Keeps an MQTT push channel (Eclipse Paho) open: it registers the device with a message center,
 * connects with the credentials that come back, subscribes to a per-client topic, and reconnects
 * after the connection drops. Blocking work (registration, connect, the retry loop) runs on a
 * HandlerThread through taskHandler. Each outcome is posted as a message to connectHandler, and
 * handleMessage chooses the next step: PREPARED starts a connect, SUCCESS and FAIL go to the
 * listener, a lost connection leads to RECONNECT, and received payloads are parsed. The Paho
 * client and both parameter objects are static, so they are shared by all instances. The volatile
 * isStop flag stops the retry loop.
 */
package com.altemex.lib.push.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.altemex.lib.push.mqtt.bean.ChangeMessage;
import com.altemex.lib.push.mqtt.bean.ChannelParams;
import com.altemex.lib.push.mqtt.bean.ClientInfo;
import com.altemex.lib.push.mqtt.bean.MqttClientParam;
import com.altemex.lib.push.mqtt.bean.MqttConnection;
import com.altemex.lib.push.mqtt.bean.MqttMessage;
import com.altemex.lib.push.mqtt.bean.OnlineMessage;
import com.altemex.lib.push.mqtt.bean.RegisterParam;
import com.altemex.lib.push.mqtt.bean.ReportMessage;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MqttTransportChannel implements Handler.Callback {

    private static final int MQTT_CONNECT_PREPARED = 0;
    private static final int MQTT_CONNECT_SUCCESS = 1;
    private static final int MQTT_RECONNECT = 2;
    private static final int MQTT_CONNECT_FAIL = 3;
    private static final int MQTT_RECEIVED_MSG = 5;

    private static final String TAG = "MqttTransportChannel";
    public static String WEB_URL = "http://push.example";   //外网地址
    public static MqttClientParam mqttParam;
    private static ChannelParams channelParams;
    private static MqttAsyncClient client;
    /**
     * The client id from registration is appended to both prefixes: id "abc" publishes to
     * "c2s/msg/abc" and subscribes to "s2c/msg/abc".
     */
    private static String basePublish = "c2s/msg/";
    private static String baseSubscribe = "s2c/msg/";

    static {
        // The static initializer runs after the field initializer, so ParamConfig.isOutNet decides
        // the final URL when the class loads.
        WEB_URL = ParamConfig.isOutNet() ? "http://push.example" : "http://10.20.222.60:8080";
    }

    private Handler connectHandler;
    private Context context;
    private HandlerThread taskThread;
    private Handler taskHandler;
    /**
     * Volatile because closeChannel writes it on the caller's thread while the reconnect loop
     * reads it on the task thread.
     */
    private volatile boolean isStop = false;
    //当前的Channel，管理socket连接、断开、在线状态
    protected ChannelListener listener;

    /**
     * Returns true at once when already connected. Otherwise it closes any old client, builds a
     * new one from the registered URL and client id, and connects. mqttParam must already hold a
     * password, because toCharArray runs outside any try.
     */
    private boolean connect(MqttClientParam mqttParam) {
        if (client != null && client.isConnected()) {
            return true;
        }
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            client = new MqttAsyncClient(mqttParam.getConnectUrl(), mqttParam.getClientid(), null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        // With cleanSession false, the broker keeps this client id's subscriptions and queued QoS
        // 1/2 messages across reconnects. The timeouts are in seconds: 30 to connect, 60 for
        // keep-alive.
        options.setCleanSession(false);
        options.setUserName(mqttParam.getUserName());
        options.setPassword(mqttParam.getPassWord().toCharArray());
        options.setConnectionTimeout(30);
        options.setKeepAliveInterval(60);
        client.setCallback(new MqttCall());
        try {
            // Blocks the calling thread until the connect finishes or fails, so this must run on
            // the task thread and not on the handler's looper thread.
            client.connect(options).waitForCompletion();
            return true;
        } catch (MqttSecurityException e) {
            e.printStackTrace();
            isStop = true;
            closeChannel();
            if (listener != null) {
                listener.onChannelConnectFail("token_error");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            isStop = false;
            return false;
        }
    }

    /**
     * connectHandler is bound to the calling thread's looper, so that thread must have a Looper.
     * Any earlier task thread is quit and replaced, and connection parameters start empty.
     */
    private void createChannel(Context context) {
        this.context = context;
        connectHandler = new Handler(this);
        if (taskThread != null) {
            taskThread.quit();
        }
        taskThread = new HandlerThread("MqttTransportChannel");
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());
        mqttParam = new MqttClientParam();
    }

    /**
     * Opens a connection to the URL and formats the response's Date header as "yyyy-MM-dd
     * HH:mm:ss". If the header is absent, getDate gives 0 and the epoch instant is formatted.
     * Returns null on URL or IO failure.
     */
    private static String getWebsiteDatetime(String webUrl) {
        try {
            URL url = new URL(webUrl);
            URLConnection uc = url.openConnection();
            uc.connect();
            long ld = uc.getDate();
            Date date = new Date(ld);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return sdf.format(date);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries to connect every 5 seconds, with no attempt limit, until a try succeeds or isStop is
     * set. On success it resubscribes at QoS 2 and posts SUCCESS. The loop holds the task thread,
     * so other tasks posted meanwhile wait until it exits.
     */
    private void reconnect() {
        //不限制最大重连次数，直到停止
        taskHandler.removeCallbacksAndMessages(null);
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                while (!isStop) {
                    boolean isSuccess = connect(mqttParam);
                    Log.d(TAG, "reconnect isSuccess:" + isSuccess);
                    if (isSuccess) {
                        subscriber(mqttParam.getSubscribe(), new int[]{2});
                        connectHandler.sendEmptyMessage(MQTT_CONNECT_SUCCESS);
                        return;
                    }
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * 向服务端注册
     */
    private void registerMsgCenter() {
        // Pending tasks are dropped so that no stale connect or retry runs ahead of a fresh
        // registration.
        taskHandler.removeCallbacksAndMessages(null);
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                RegisterParam param = new RegisterParam();
                // Shifts the default timestamp by the stored time difference; with a stored
                // difference of 3000, the value sent is 3000 lower.
                param.setTimestamp(param.getTimestamp() - SharedPreferencesHelper.getTimeDifference(context));
                param.setAppKey(channelParams.getAppKey());
                param.setAppSecret(channelParams.getAppSecret());
                param.setTcDeviceId(channelParams.getTcDeviceId());
                param.setToken(channelParams.getToken());
                param.setUdid(channelParams.getUdid());
                param.setAppOsType(channelParams.getAppOsType());
                param.setExtras(channelParams.getExtras());
                MqttMessage result = MqttMsgHelper.registerMqtt(param);
                Log.d(TAG, "get resgister result:" + result);
                // Both the response and its result must be present; otherwise FAIL is posted and
                // the listener receives "token_error".
                if (result != null && result.getResult() != null) {
                    MqttConnection connection = result.getResult().getConnection();
                    String clientId = result.getResult().getClientId();
                    mqttParam.setUserName(connection.getUsername());
                    mqttParam.setPassWord(connection.getPassword());
                    mqttParam.setClientid(clientId);
                    mqttParam.setSubscribe(new String[]{baseSubscribe + clientId});
                    mqttParam.setPublish(basePublish + clientId);
                    mqttParam.setConnectUrl(connection.getProtocol() + "://" + connection.getIp() + ":" + connection.getPort());
                    Log.d(TAG, "connect param:" + mqttParam.getConnectUrl() + " " + clientId);
                    connectHandler.sendEmptyMessage(MQTT_CONNECT_PREPARED);
                } else {
                    connectHandler.sendEmptyMessage(MQTT_CONNECT_FAIL);
                }
            }
        });
    }

    /**
     * Publishes at QoS 1 without retain. Returns null when there is no client or publish throws.
     */
    private IMqttToken sendMessage(String publish, byte[] payload) {
        try {
            if (client != null) {
                return client.publish(publish, payload, 1, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送长连接在线信息，让后台知道机器的在离行状态
     */
    private void sendOnlineMessage(boolean isOnline) {
        OnlineMessage message = new OnlineMessage();
        message.setClientId(mqttParam.getClientid());
        // Event type 1 marks online and 2 marks offline.
        message.setEventType(isOnline ? 1 : 2);
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setUdid(channelParams.getUdid());
        clientInfo.setAppKey(channelParams.getAppKey());
        clientInfo.setPassportId(0L);
        clientInfo.setSubsystemId(7);
        clientInfo.setExtras("");
        message.setClientInfo(clientInfo);
        sendData(new Gson().toJson(message));
    }

    /**
     * A single attempt: failure is only logged, no retry is scheduled, and pending tasks are not
     * cleared.
     */
    private void startConnect() {
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = connect(mqttParam);
                if (isSuccess) {
                    //qos=2
                    subscriber(mqttParam.getSubscribe(), new int[]{2});
                    connectHandler.sendEmptyMessage(MQTT_CONNECT_SUCCESS);
                } else {
                    Log.e(TAG, "start connect mqttServer is fail");
                }
            }
        });
    }

    public void closeChannel() {
        // Set before disconnecting so that a running reconnect loop exits at its next check.
        isStop = true;
        disconnect();
    }

    /**
     * 创建一个通道，向服务端注册后连接
     */
    public void createChannel(Context context, ChannelParams channelParams) {
        // Order matters: close the old channel, clear isStop, rebuild the threads, then check the
        // parameters. With null parameters the threads exist but registration never starts.
        closeChannel();
        isStop = false;
        createChannel(context);
        if (channelParams == null) {
            Log.e(TAG, "createChannel param is null");
            return;
        }
        MqttTransportChannel.channelParams = channelParams;
        registerMsgCenter();
    }

    /**
     * mqtt 断开连接
     */
    public IMqttToken disconnect() {
        // Returns Paho's disconnect token, or null when there is no client or the call throws.
        try {
            if (client != null) {
                return client.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on connectHandler's looper thread and always returns false.
        switch (msg.what) {
            case MQTT_CONNECT_PREPARED:
                Log.d(TAG, "start conenct mqtt Server");
                startConnect();
                break;
            case MQTT_CONNECT_SUCCESS:
                if (listener != null) {
                    listener.onChannelConnected();
                }
                Log.d(TAG, "mqtt conenct is Success");
                break;
            case MQTT_CONNECT_FAIL:
                if (listener != null) {
                    listener.onChannelConnectFail("token_error");
                }
                Log.d(TAG, "mqtt conenct is Fail");
                break;
            case MQTT_RECONNECT:
                Log.d(TAG, "reconnect");
                reconnect();
                break;
            case MQTT_RECEIVED_MSG:
                receivedData(msg.obj);
                break;
        }
        return false;
    }

    /**
     * The payload is parsed as JSON into ChangeMessage; malformed text leaves revMessage null and
     * is dropped. Parsed messages go to the listener with type 1.
     */
    public void receivedData(Object data) {
        if (data == null) {
            return;
        }
        String message = data.toString();
        Log.d(TAG, "receivedData message:" + message);
        ChangeMessage revMessage = null;
        try {
            revMessage = new Gson().fromJson(message, ChangeMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null && revMessage != null) {
            listener.onReceivedMsg(1, revMessage.getMsg());
        }
    }

    /**
     * Does nothing until createChannel has stored channelParams. The data is wrapped with the
     * token into a ReportMessage, serialized as JSON, and published to the registered publish
     * topic.
     */
    public void sendData(Object data) {
        if (channelParams != null) {
            ReportMessage reportMessage = new ReportMessage();
            reportMessage.setToken(channelParams.getToken());
            reportMessage.setMsg(data.toString());
            String dataString = new Gson().toJson(reportMessage);
            Log.d(TAG, "sendData data :" + data);
            sendMessage(mqttParam.getPublish(), dataString.getBytes());
        }
    }

    public void setChannelListener(ChannelListener channel) {
        this.listener = channel;
    }

    /**
     * mqtt 订阅，可以同时订阅多个
     */
    public IMqttToken subscriber(String[] topics, int[] qos) {
        try {
            if (client != null) {
                return client.subscribe(topics, qos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * mqtt 取消订阅, 可以同时取消多个
     */
    public IMqttToken unSubscriber(String[] topics) {
        try {
            if (client != null) {
                return client.unsubscribe(topics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Paho calls these methods on its own threads. Posting to connectHandler moves reconnects and
     * message handling onto the handler's looper.
     */
    private class MqttCall implements MqttCallback {
        @Override
        public void connectionLost(Throwable cause) {
            Log.d(TAG, "connectionLost cause:" + cause);
            connectHandler.sendEmptyMessage(MQTT_RECONNECT);
        }

        @Override
        public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
            // The payload bytes are decoded with the platform default charset.
            String string = new String(message.getPayload());
            Log.d(TAG, "messageArrived topic:" + topic + ",message:" + string);
            Message m = Message.obtain();
            m.what = MQTT_RECEIVED_MSG;
            m.obj = string;
            connectHandler.sendMessage(m);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            try {
                Log.d(TAG, "deliveryComplete message:" + token.isComplete());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
