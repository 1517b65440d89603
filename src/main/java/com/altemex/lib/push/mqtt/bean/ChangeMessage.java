/*
 * Carries one string, msg, which has only a getter and no setter.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 服务端下发的消息：{"msg":"推送内容"}
 */
public class ChangeMessage {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
