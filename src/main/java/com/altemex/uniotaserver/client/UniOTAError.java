/*
 * Holds one OTA error, with its code, text and time, and renders them as JSON.
 */
package com.altemex.uniotaserver.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA 错误：错误码、说明和发生时间
 */
public class UniOTAError {
    private final int errorCode;
    private final String errorMessage;
    private final long time;

    public UniOTAError(int errorCode, String errorMessage, long time) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.time = time;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // The code can be turned into text with UniOTAErrorCode.errorCode2String; time is
            // stored as given, in whatever unit the caller used.
            json.put("errorcode", errorCode);
            json.put("errormessage", errorMessage);
            json.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
