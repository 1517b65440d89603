package com.altemex.unikar.karlibrary.model;

import java.io.Serializable;

/**
 * Answer of the voice list request of a device: errorCode 0 means success.
 */
public class PronInfoBean implements Serializable {
    private int errorCode;
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
