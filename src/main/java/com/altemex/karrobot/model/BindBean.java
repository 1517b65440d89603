package com.altemex.karrobot.model;

/**
 * Answer of the device edit request: err 0 means success.
 */
public class BindBean {
    private int err;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }
}
