/*
 * Receives the resource texts as a key-to-text map, or a failure.
 */
package com.altemex.unikar.karlibrary.network;

import java.util.Map;

public interface ResourceTextCallback {
    void onResponse(int errorCode, String message, Map<String, String> resourceText);

    void onError(Exception e);
}
