/*
 * Describes one OTA event with its type and time, plus total and downloaded byte counts for
 * progress, and renders all four as JSON.
 */
package com.altemex.uniotaserver.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA 事件；下载进度事件带文件总大小和已下载大小（字节）
 */
public class UniOTAEvent {

    public enum Event {
        NOT_NEED_UPDATE, NEED_UPDATE, START_DOWNLOAD, RESUME_DOWNLOAD, DOWNLOAD_PROGRESS,
        PAUSE_DOWNLOAD, END_DOWNLOAD, ALREADY_DOWNLOAD
    }

    private final Event event;
    private final long time;
    private final long fileSize;
    private final long downloadFileSize;

    /**
     * Events without sizes get 0 for both counts.
     */
    public UniOTAEvent(Event event, long time) {
        this(event, time, 0, 0);
    }

    public UniOTAEvent(Event event, long time, long fileSize, long downloadFileSize) {
        this.event = event;
        this.time = time;
        this.fileSize = fileSize;
        // A percentage is downloadFileSize * 100 / fileSize, so 512 of 2048 bytes gives 25; the
        // two-argument constructor leaves fileSize at 0, which would divide by zero.
        this.downloadFileSize = downloadFileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getDownloadFileSize() {
        return downloadFileSize;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // The event is written by its enum name, such as "DOWNLOAD_PROGRESS", so renaming a
            // constant changes the JSON.
            json.put("event", event.name());
            json.put("time", time);
            json.put("filesize", fileSize);
            json.put("downloadfilesize", downloadFileSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
