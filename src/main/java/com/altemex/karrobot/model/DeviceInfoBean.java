/*
 * Wraps the requested devices' details, and the list stays null when it is absent.
 */
package com.altemex.karrobot.model;

import java.util.List;

/**
 * Answer of the device info request: the details of each requested device.
 */
public class DeviceInfoBean {
    private List<DeviceInfo> devInfoList;

    public List<DeviceInfo> getDevInfoList() {
        return devInfoList;
    }

    /**
     * One device as DevicePagerAdapter shows it: udid identifies it and is shown when nickName is
     * empty, and avatarURL is loaded into the page avatar.
     */
    public static class DeviceInfo {
        private String udid;
        private String nickName;
        private String avatarURL;

        public String getUdid() {
            return udid;
        }

        public void setUdid(String udid) {
            this.udid = udid;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getAvatarURL() {
            return avatarURL;
        }

        public void setAvatarURL(String avatarURL) {
            this.avatarURL = avatarURL;
        }
    }
}
