package com.altemex.karrobot.model;

/**
 * Answer of the device setting requests: errorCode 0 means success, message otherwise.
 */
public class ResponseCommonBean {
    private int errorCode;
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
