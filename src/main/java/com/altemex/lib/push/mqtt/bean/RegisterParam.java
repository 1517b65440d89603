/*
 * Collects what a client sends to register for push: app key and secret, device ids, token, udid,
 * OS type, extras and a timestamp. The text fields have setters only; timestamp also has a getter.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 向推送服务端注册的请求体（以 JSON 发送）
 */
public class RegisterParam {
    private String appKey;
    private String appSecret;
    private String tcDeviceId;
    private String token;
    private String udid;
    private String appOsType;
    private String extras;
    /** 毫秒，创建时取本机时间 */
    private long timestamp = System.currentTimeMillis();

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Overrides the value taken at construction; without this call, the timestamp is the moment
     * the object was built, not the moment it is sent.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setTcDeviceId(String tcDeviceId) {
        this.tcDeviceId = tcDeviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setAppOsType(String appOsType) {
        this.appOsType = appOsType;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
