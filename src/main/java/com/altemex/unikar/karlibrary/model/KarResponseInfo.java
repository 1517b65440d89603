package com.altemex.unikar.karlibrary.model;

/**
 * Common answer of the TTS server: errorCode 0 means success.
 */
public class KarResponseInfo<T> {
    private int errorCode;
    private String message;
    private T result;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
