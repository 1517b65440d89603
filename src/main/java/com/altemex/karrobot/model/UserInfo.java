package com.altemex.karrobot.model;

/**
 * The signed-in user as the server describes them; stored as JSON by UserInfoUtils.
 */
public class UserInfo {
    private String phone;
    private String nickName;
    private String avatarURL;

    public String getPhone() {
        return phone;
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
