/*
 * Receives the voice list answer (code, message and the voices), or the exception on failure.
 */
package com.altemex.unikar.karlibrary.network;

import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;

import java.util.List;

public interface PronunciationListCallback {
    void onResponse(int errorCode, String message, List<PronunciationPersonInfo> pronList);

    void onError(Exception e);
}
