package com.altemex.unikar.karlibrary.model;

/**
 * A new custom voice task: the mode code the later task calls use.
 */
public class CttsTaskInfo {
    private String modeCode;

    public String getModeCode() {
        return modeCode;
    }
}
