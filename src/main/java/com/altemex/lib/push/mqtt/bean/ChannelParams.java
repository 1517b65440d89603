/*
 * Carries the settings for MqttTransportChannel.createChannel. CommonPushManager fills it from a
 * PushParam, setting tcDeviceId to the same udid and appOsType to "android".
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 创建推送通道的参数，注册时原样带给服务端
 */
public class ChannelParams {
    private String appKey;
    private String appSecret;
    /**
     * In the shown caller this always equals udid.
     */
    private String tcDeviceId;
    private String token;
    private String udid;
    private String appOsType;
    /**
     * Passed through as a single string; nothing here parses it.
     */
    private String extras;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getTcDeviceId() {
        return tcDeviceId;
    }

    public void setTcDeviceId(String tcDeviceId) {
        this.tcDeviceId = tcDeviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getAppOsType() {
        return appOsType;
    }

    public void setAppOsType(String appOsType) {
        this.appOsType = appOsType;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
