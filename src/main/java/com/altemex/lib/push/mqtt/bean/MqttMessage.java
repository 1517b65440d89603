/*
 * Models the registration answer: a return code, a message and a nested Result that holds the
 * client id and the broker connection. Only getters exist.
 */
package com.altemex.lib.push.mqtt.bean;

/**
 * 注册接口的应答：{"returnCode":..,"message":..,"result":{"clientId":..,"connection":{..}}}
 */
public class MqttMessage {
    private String returnCode;
    private String message;
    private Result result;

    public String getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }

    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Reads result.clientId directly because Result is nested here; the null check means a
        // missing result prints null instead of throwing.
        return "MqttMessage{returnCode=" + returnCode + ", message=" + message
                + ", clientId=" + (result == null ? null : result.clientId) + "}";
    }

    public static class Result {
        private String clientId;
        private MqttConnection connection;

        public String getClientId() {
            return clientId;
        }

        public MqttConnection getConnection() {
            return connection;
        }
    }
}
