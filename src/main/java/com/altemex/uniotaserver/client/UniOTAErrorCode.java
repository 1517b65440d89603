/*
 * Maps an OTA error code to English text. Codes 1101, 1102 and 3000 concern the version check,
 * 3001 to 3006 concern the download task, and any other code reads as a server error.
 */
package com.altemex.uniotaserver.client;

/**
 * OTA 错误码的说明
 */
public class UniOTAErrorCode {

    public static String errorCode2String(int errorCode) {
        switch (errorCode) {
            case 1101:
                return "a version check is already running";
            case 1102:
                return "check version answer could not be read";
            case 3000:
                return "check version request failed";
            case 3001:
                return "a task is already running";
            case 3002:
                return "no download task is running";
            case 3003:
                return "download task info is empty";
            case 3004:
                return "download failed";
            case 3005:
                return "downloaded file md5 does not match";
            case 3006:
                return "download file size unknown";
            // Unknown codes still give text; for example, 500 gives "server error 500".
            default:
                return "server error " + errorCode;
        }
    }
}
