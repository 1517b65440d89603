package com.example.pcmcodedemo;

/**
 * 音频参数：采样率、声道配置、采样格式（AudioFormat 常量）和解码类型
 */
public class AudioParam {
    /** 采样率 Hz */
    public int mFrequency;
    /** AudioFormat.CHANNEL_* */
    public int mChannel;
    /** AudioFormat.ENCODING_* */
    public int mSampBit;
    /** 解码类型，交给 WordsHandle.JNIdecoderPrepare */
    public int type;
}
