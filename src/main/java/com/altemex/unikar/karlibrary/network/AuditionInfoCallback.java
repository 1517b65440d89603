/*
 * Receives the audition parameters with their code and message, or the exception that stopped the
 * request.
 */
package com.altemex.unikar.karlibrary.network;

import com.altemex.unikar.karlibrary.model.AuditionInfo;

public interface AuditionInfoCallback {
    void onResponse(int errorCode, String message, AuditionInfo auditionInfo);

    void onError(Exception e);
}
