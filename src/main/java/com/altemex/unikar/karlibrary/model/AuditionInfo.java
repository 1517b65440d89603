package com.altemex.unikar.karlibrary.model;

/**
 * The audio parameters a voice is tried out with.
 */
public class AuditionInfo {
    private int speed;
    private int pitch;
    private int volume;

    public int getSpeed() {
        return speed;
    }

    public int getPitch() {
        return pitch;
    }

    public int getVolume() {
        return volume;
    }
}
