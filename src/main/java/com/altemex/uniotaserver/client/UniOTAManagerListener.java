/*
 * Receives OTA callbacks: events with their type, errors, and results.
 */
package com.altemex.uniotaserver.client;

/**
 * OTA 事件、错误和结果的回调（在工作线程中回调）
 */
public interface UniOTAManagerListener {

    void onEvent(UniOTAEvent.Event eventType, UniOTAEvent event);

    void onError(UniOTAError error);

    void onResult(UniOTAResult result);
}
