package com.altemex.karrobot.model;

/**
 * State of one device as the device status request returns it.
 */
public class DeviceBasicInfo {
    private String udid;
    /**
     * 1 online, 2 offline.
     */
    private int online;
    /**
     * Battery level such as "85%"; "-1%" while charging.
     */
    private String batPer;
    /**
     * Free and total storage such as "2.1G/8G".
     */
    private String sdCard;
    /**
     * Minutes before the device sleeps, "-1" never, "-2" not supported.
     */
    private String sleepIdleTime;
    private int ttsPronouncePersonId;

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getBatPer() {
        return batPer;
    }

    public String getSdCard() {
        return sdCard;
    }

    public String getSleepIdleTime() {
        return sleepIdleTime;
    }

    public int getTtsPronouncePersonId() {
        return ttsPronouncePersonId;
    }
}
