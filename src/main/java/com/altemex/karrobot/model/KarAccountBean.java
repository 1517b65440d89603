package com.altemex.karrobot.model;

/**
 * Answer of the kar account request: err 0 means success, account is the user's account id.
 */
public class KarAccountBean {
    private int err;
    private String account;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public String getAccount() {
        return account;
    }
}
