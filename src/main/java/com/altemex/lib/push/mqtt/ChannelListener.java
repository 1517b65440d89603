/*
 * CommonPushManager implements this interface to turn MQTT channel events into IMsgCallBack calls
 * tagged "MQTT".
 */
package com.altemex.lib.push.mqtt;

/**
 * MqttTransportChannel 的连接状态和消息回调（在主线程回调；MQTT 服务器拒绝用户名密码时在工作线程回调 onChannelConnectFail）
 */
public interface ChannelListener {

    void onChannelConnected();

    void onChannelConnectFail(String reason);

    void onReceivedMsg(int type, String msg);
}
