/*
 * Holds what an MQTT client needs to connect: the broker URL, the client id, the user name and
 * password, the topics to subscribe to and the one topic to publish on. Each field has a plain
 * getter and setter and stays null until it is set.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 连接 MQTT 服务器用的参数，由注册结果填入
 */
public class MqttClientParam {
    private String connectUrl;
    private String clientid;
    private String userName;
    private String passWord;
    /**
     * setSubscribe keeps the caller's array itself, so later changes to that array show through
     * getSubscribe.
     */
    private String[] subscribe;
    /**
     * One topic, unlike the subscribe array.
     */
    private String publish;

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String[] getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String[] subscribe) {
        this.subscribe = subscribe;
    }

    public String getPublish() {
        return publish;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }
}
