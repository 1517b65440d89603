/*
 * Declares the operations an OTA service offers: options, a listener for results, a version check,
 * and starting or stopping a download.
 */
package com.altemex.uniotaserver;

import com.altemex.uniotaserver.client.DownLoadTaskInfo;
import com.altemex.uniotaserver.client.UniOTAManagerListener;
import com.altemex.uniotaserver.client.VersionInfo;

/**
 * OTA 升级服务的接口
 */
public interface UniOTAManagerInterface {

    /** key 1000: debug switch (Boolean) */
    void setOption(int key, Object value);

    void setListener(UniOTAManagerListener listener);

    void checkVersion(VersionInfo info);

    void startDownloadTask(DownLoadTaskInfo taskInfo);

    void stopDownloadTask(DownLoadTaskInfo taskInfo);
}
