/*
 * Builds an online or offline event for one client id, with the event type code and a ClientInfo.
 * Only setters exist.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 在离线消息：eventType 1 在线，2 离线
 */
public class OnlineMessage {
    private String clientId;
    private int eventType;
    private ClientInfo clientInfo;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
}
