package com.altemex.unikar.karlibrary.model;

/**
 * State of a custom voice task; status is the merge status code.
 */
public class TtsTaskStatus {
    private String modeCode;
    private String status;

    public String getModeCode() {
        return modeCode;
    }

    public String getStatus() {
        return status;
    }
}
