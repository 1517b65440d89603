/*
 * Holds the details of the client in an online or offline event: udid, app key, passport id,
 * subsystem id and extras. It has only setters, so other code fills it and nothing here reads it
 * back.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 在线消息里的客户端信息
 */
public class ClientInfo {
    private String udid;
    private String appKey;
    private long passportId;
    private int subsystemId;
    private String extras;

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPassportId(long passportId) {
        this.passportId = passportId;
    }

    public void setSubsystemId(int subsystemId) {
        this.subsystemId = subsystemId;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
