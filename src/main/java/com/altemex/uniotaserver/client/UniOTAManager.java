/*
 * Entry point for OTA work: it owns one UniOTAManagerService and passes each call on to it
 * unchanged, and results come back through the listener given to setListener.
 */
package com.altemex.uniotaserver.client;

import com.altemex.uniotaserver.UniOTAManagerInterface;
import com.altemex.uniotaserver.UniOTAManagerService;

/**
 * OTA 升级的调用入口，每个调用交给 UniOTAManagerService 处理
 */
public class UniOTAManager {
    private final UniOTAManagerInterface mService = new UniOTAManagerService();

    public void setListener(UniOTAManagerListener listener) {
        mService.setListener(listener);
    }

    public void checkVersion(VersionInfo info) {
        mService.checkVersion(info);
    }

    public void startDownloadTask(DownLoadTaskInfo taskInfo) {
        mService.startDownloadTask(taskInfo);
    }

    public void stopDownloadTask(DownLoadTaskInfo taskInfo) {
        mService.stopDownloadTask(taskInfo);
    }
}
