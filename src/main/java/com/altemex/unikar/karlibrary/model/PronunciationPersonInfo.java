/*
 * Holds one voice: its mode code, name, merge status, and pitch, speed and volume, all kept as
 * text. Mode code, name and speed can be set; status, pitch and volume are read-only here.
 */
package com.altemex.unikar.karlibrary.model;

import java.io.Serializable;

/**
 * One voice (pronunciation person). modeCode is numeric text; status is the merge status code.
 */
public class PronunciationPersonInfo implements Serializable {
    private String modeCode;
    private String name;
    /**
     * Text, while the MergeStatusManger checks take an int, so it has to be parsed before it is
     * compared.
     */
    private String status;
    private String pitch;
    /**
     * Stored as text; parse it before using it as a number.
     */
    private String speed;
    private String volume;

    public String getModeCode() {
        return modeCode;
    }

    public void setModeCode(String modeCode) {
        this.modeCode = modeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public String getPitch() {
        return pitch;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getVolume() {
        return volume;
    }
}
