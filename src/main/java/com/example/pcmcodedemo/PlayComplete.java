/*
 * Single-method listener whose onPlayComplete takes no arguments and returns nothing.
 */
package com.example.pcmcodedemo;

/**
 * 播放完成回调
 */
public interface PlayComplete {
    void onPlayComplete();
}
