/*
 * Holds the version-check answer and renders it as JSON: its timing, message and return code,
 * plus, for a new version, the download URL, size, version, md5, release note and update type.
 */
package com.altemex.uniotaserver.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测结果；returncode 0 无需更新，1 有新版本
 */
public class VersionInfoResult {
    private final int costTime;
    private final String message;
    private final int returnCode;
    private final String downloadUrl;
    private final long fileSize;
    private final String version;
    private final String md5;
    private final String releaseNote;
    private final String updateType;

    /**
     * All nine values are fixed at construction, and there are no getters, so toJsonString is the
     * only way to read them.
     */
    public VersionInfoResult(int costTime, String message, int returnCode, String downloadUrl,
                             long fileSize, String version, String md5, String releaseNote,
                             String updateType) {
        this.costTime = costTime;
        this.message = message;
        this.returnCode = returnCode;
        this.downloadUrl = downloadUrl;
        this.fileSize = fileSize;
        this.version = version;
        this.md5 = md5;
        this.releaseNote = releaseNote;
        this.updateType = updateType;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("costtime", costTime);
            json.put("message", message);
            // Any null string here leaves its key out of the JSON, because JSONObject.put removes
            // the key for a null value.
            json.put("returncode", returnCode);
            json.put("downloadurl", downloadUrl);
            json.put("filesize", fileSize);
            json.put("version", version);
            json.put("md5", md5);
            json.put("releasenote", releaseNote);
            json.put("updatetype", updateType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
