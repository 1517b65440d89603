/*
 * Receives the new task answer with its mode code holder, or an exception.
 */
package com.altemex.unikar.karlibrary.network;

import com.altemex.unikar.karlibrary.model.CttsTaskInfo;

public interface CreateTaskCallback {
    void onResponse(int errorCode, String message, CttsTaskInfo taskInfo);

    void onError(Exception e);
}
