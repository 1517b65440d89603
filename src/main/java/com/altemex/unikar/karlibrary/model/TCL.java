package com.altemex.unikar.karlibrary.model;

/**
 * Request header sent as "tcl" beside "data": app key, phone id, time and signature.
 */
public class TCL {
    private String appKey;
    private String deviceId;
    private String timestamp;
    private String signature;

    public TCL(String appKey, String deviceId, String timestamp) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.timestamp = timestamp;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
