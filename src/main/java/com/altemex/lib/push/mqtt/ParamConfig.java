/*
 * Holds a single static flag shared by the whole process; it stays true until setOutNet(false) is
 * called.
 */
package com.altemex.lib.push.mqtt;

/**
 * 推送通道的配置：默认使用外网地址
 */
public class ParamConfig {
    private static boolean outNet = true;

    public static boolean isOutNet() {
        return outNet;
    }

    public static void setOutNet(boolean outNet) {
        ParamConfig.outNet = outNet;
    }
}
