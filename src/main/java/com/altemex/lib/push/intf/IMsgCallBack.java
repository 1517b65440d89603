/*
 * CommonPushManager forwards every registration result and push message from either channel to
 * this interface.
 */
package com.altemex.lib.push.intf;

/**
 * 推送回调：注册结果和收到的消息，platform 为 "MQTT" 或 "HUAWEI"
 */
public interface IMsgCallBack {

    void onRegisterSuc(String platform, String token);

    void onRegisterFail(String platform, int code);

    void onReceiverPusMsg(String platform, String msg);
}
