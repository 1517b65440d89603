/*
 * Carries one OTA result. Both fields start null and are filled only through their setters, so a
 * reader must check which kind of result it got.
 */
package com.altemex.uniotaserver.client;

/**
 * OTA 结果：版本检测结果或下载任务结果
 */
public class UniOTAResult {
    private VersionInfoResult versionInfoResult;
    private DownLoadTaskInfoResult taskInfoResult;

    public VersionInfoResult getVersionInfoResult() {
        return versionInfoResult;
    }

    public void setVersionInfoResult(VersionInfoResult versionInfoResult) {
        this.versionInfoResult = versionInfoResult;
    }

    public DownLoadTaskInfoResult getTaskInfoResult() {
        return taskInfoResult;
    }

    public void setTaskInfoResult(DownLoadTaskInfoResult taskInfoResult) {
        this.taskInfoResult = taskInfoResult;
    }
}
