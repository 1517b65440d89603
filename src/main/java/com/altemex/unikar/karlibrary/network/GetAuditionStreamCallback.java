package com.altemex.unikar.karlibrary.network;

public interface GetAuditionStreamCallback {
    /**
     * path is the saved mp3 file, or null when the answer held no audio.
     */
    void onResponse(int errorCode, String message, String path);

    void onError(Exception e);
}
