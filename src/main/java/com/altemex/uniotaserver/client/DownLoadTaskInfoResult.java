/*
 * Carries the directory and file name of a finished download and renders them as a JSON object.
 */
package com.altemex.uniotaserver.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载完成的结果：文件保存的目录和文件名
 */
public class DownLoadTaskInfoResult {
    private final String saveFilePath;
    private final String saveFileName;

    public DownLoadTaskInfoResult(String saveFilePath, String saveFileName) {
        this.saveFilePath = saveFilePath;
        this.saveFileName = saveFileName;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // Keys are all lower case, and JSONObject.put removes the key when the value is null,
            // so a null path leaves "savefilepath" out.
            json.put("savefilepath", saveFilePath);
            json.put("savefilename", saveFileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
