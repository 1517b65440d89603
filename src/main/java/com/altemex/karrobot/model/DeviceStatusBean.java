package com.altemex.karrobot.model;

import java.util.List;

/**
 * Answer of the device online/playing query: err 0 means success. The list is also cached as
 * JSON and read back with JsonParseUtil.json2DeviceStatusArray.
 */
public class DeviceStatusBean {
    private int err;
    private List<DeviceStatus> list;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public List<DeviceStatus> getList() {
        return list;
    }

    public void setList(List<DeviceStatus> list) {
        this.list = list;
    }

    public static class DeviceStatus {
        private String udid;
        /**
         * 1 online, 2 offline.
         */
        private int online;
        /**
         * 1 playing, 2 stopped.
         */
        private int playing;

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

        public int getPlaying() {
            return playing;
        }
    }
}
