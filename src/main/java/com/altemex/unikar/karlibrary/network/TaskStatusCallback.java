/*
 * Receives the mode code and status of a custom voice task, or the exception on failure.
 */
package com.altemex.unikar.karlibrary.network;

import com.altemex.unikar.karlibrary.model.TtsTaskStatus;

public interface TaskStatusCallback {
    void onResponse(int errorCode, String message, TtsTaskStatus taskStatus);

    void onError(Exception e);
}
