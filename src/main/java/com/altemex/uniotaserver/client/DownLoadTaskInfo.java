/*
 * Holds what a download task needs: where to fetch the file, where and under what name to save it,
 * and its expected size in bytes and md5.
 */
package com.altemex.uniotaserver.client;

/**
 * 下载任务：下载地址、保存位置、文件大小（字节）和 md5
 */
public class DownLoadTaskInfo {
    private String fileDownloadUrl;
    private String saveFilePath;
    private String savefileName;
    /**
     * Stays 0 until set; it is a long, so sizes over 2 GB fit.
     */
    private long fileSize;
    private String md5;

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public void setFileDownloadUrl(String fileDownloadUrl) {
        this.fileDownloadUrl = fileDownloadUrl;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public String getSavefileName() {
        return savefileName;
    }

    public void setSavefileName(String savefileName) {
        this.savefileName = savefileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
