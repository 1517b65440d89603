package com.altemex.lib.push.mqtt;

/**
 * MqttTransportChannel 的连接状态和消息回调（在主线程回调）
 */
public interface ChannelListener {

    void onChannelConnected();

    void onChannelConnectFail(String reason);

    void onReceivedMsg(int type, String msg);
}
