/*
 * Receives only an error code and a message, or the failure exception.
 */
package com.altemex.unikar.karlibrary.network;

public interface CommonCallback {
    void onResponse(int errorCode, String message);

    void onError(Exception e);
}
