/*
 * Pairs a token with a message text for reporting; it has setters only.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 客户端上报给服务端的消息：{"token":..,"msg":..}
 */
public class ReportMessage {
    private String token;
    private String msg;

    public void setToken(String token) {
        this.token = token;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
