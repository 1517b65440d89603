/*
 * Pairs the status request's err code with one DeviceBasicInfo per device; list stays null when it
 * is neither set nor present in the parsed answer.
 */
package com.altemex.karrobot.model;

import java.util.List;

/**
 * Answer of the device status request: err 0 means success.
 */
public class DeviceBasicInfoBean {
    private int err;
    private List<DeviceBasicInfo> list;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public List<DeviceBasicInfo> getList() {
        return list;
    }

    public void setList(List<DeviceBasicInfo> list) {
        this.list = list;
    }
}
