/*
 * Holds the values that initPushClient copies into ChannelParams for the MQTT channel: app key and
 * secret, token, device udid (reused as tcDeviceId) and extras. On Huawei devices none of these
 * values is read.
 */
package com.altemex.lib.push.bean;

/**
 * 初始化推送所需的参数
 */
public class PushParam {
    private String appKey;
    private String appSecret;
    private String token;
    private String udid;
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

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
