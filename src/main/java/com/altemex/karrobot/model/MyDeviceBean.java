/*
 * Maps each bound udid to its dAppkey. DevicePagerAdapter.appKeyOf searches set in order and gives
 * "" when set is null or holds no matching udid.
 */
package com.altemex.karrobot.model;

import java.util.List;

/**
 * Answer of the bound device request: the devices bound to the account.
 */
public class MyDeviceBean {
    private List<Udid> set;

    public List<Udid> getSet() {
        return set;
    }

    public static class Udid {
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
}
