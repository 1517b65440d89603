/*
 * Static wrappers over android.util.Log; debug is a public mutable static, so any caller switches
 * D output for the whole process.
 */
package com.altemex.uniotaserver.utils;

import android.util.Log;

/**
 * OTA 日志：D 只在 debug 打开时输出，E 总是输出
 */
public class LogUtil {
    public static boolean debug = false;

    public static void D(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
