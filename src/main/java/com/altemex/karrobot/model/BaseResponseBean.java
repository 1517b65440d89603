package com.altemex.karrobot.model;

/**
 * Common part of the account server's answers: the message shown when a request is refused.
 */
public class BaseResponseBean {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
