/*
 * Holds the parameters of a version-check request and the URL to send it to. Every string field
 * except versionCheckUrl starts as "", so unset fields are empty rather than null.
 */
package com.altemex.uniotaserver.client;

/**
 * 版本检测的请求参数；timeStamp 和 signature 由 UniOTAManagerService 在检测前填入
 */
public class VersionInfo {
    private String appkey = "";
    /**
     * Fixed to "android", since there is no setter.
     */
    private String osType = "android";
    private String versionInfo = "";
    private String timeStamp = "";
    /**
     * udid, channelCode, pkgName, hardwareType and gps have only getters here, so they keep their
     * empty defaults.
     */
    private String udid = "";
    private String channelCode = "";
    private String pkgName = "";
    private String hardwareType = "";
    private String gps = "";
    private String signature = "";
    /**
     * This is the only field with no default, so getVersionCheckUrl gives null until
     * setVersionCheckUrl is called.
     */
    private String versionCheckUrl;

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getOSType() {
        return osType;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUdid() {
        return udid;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public String getGps() {
        return gps;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getVersionCheckUrl() {
        return versionCheckUrl;
    }

    public void setVersionCheckUrl(String versionCheckUrl) {
        this.versionCheckUrl = versionCheckUrl;
    }
}
