/*
 * Gives read-only access to the broker protocol, address, port and login from the registration
 * answer. With no setters or constructor, the fields get their values only by means outside this
 * class.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 注册结果中的 MQTT 服务器连接信息
 */
public class MqttConnection {
    private String protocol;
    private String ip;
    private int port;
    private String username;
    private String password;

    public String getProtocol() {
        return protocol;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
