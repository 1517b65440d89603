package com.altemex.karrobot.model;

import java.util.List;

/**
 * Answer of the user info request (also read for the unbind answer, where only err counts).
 */
public class UserInfoBean {
    private int err;
    private List<UserInfo> userInfo;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public List<UserInfo> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(List<UserInfo> userInfo) {
        this.userInfo = userInfo;
    }
}
