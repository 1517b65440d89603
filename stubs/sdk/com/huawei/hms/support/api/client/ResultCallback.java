// Stand-in for Huawei's push SDK (HMS): result callback of an asynchronous call.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
