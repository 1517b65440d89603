/*
 * Turns the four merge status codes into yes or no checks. Each check is a plain equality, so any
 * other value, such as 0, makes all four return false.
 */
package com.altemex.lib.push.utis;

/**
 * 发音人合成状态判断
 */
public class MergeStatusManger {

    //合成中
    public static final int MERGE_ING = 1;
    //合成成功
    public static final int MERGE_SUCCESS = 2;
    //合成失败
    public static final int MERGE_FAILED = 3;
    //系统异常
    public static final int MERGE_SYSTEM_ERROR = 4;

    public static boolean isMergeing(int status) {
        return status == MERGE_ING;
    }

    public static boolean isMergeSuccess(int status) {
        return status == MERGE_SUCCESS;
    }

    public static boolean isMergeFaild(int status) {
        return status == MERGE_FAILED;
    }

    public static boolean isMergeSystemError(int status) {
        return status == MERGE_SYSTEM_ERROR;
    }
}
