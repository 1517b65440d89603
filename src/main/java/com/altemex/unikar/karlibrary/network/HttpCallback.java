package com.altemex.unikar.karlibrary.network;

/**
 * result is the answer's message (String) or its parsed result, as the call documents.
 */
public interface HttpCallback {
    void onResponse(int errorCode, Object result);

    void onError(Exception e);
}
