package com.altemex.unikar.karlibrary.model;

import java.io.Serializable;

/**
 * One device as the server knows it: its udid and the device app key.
 */
public class DeviceUniqueInfo implements Serializable {
    private String udid;
    private String dAppkey;

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getdAppkey() {
        return dAppkey;
    }

    public void setdAppkey(String dAppkey) {
        this.dAppkey = dAppkey;
    }
}
