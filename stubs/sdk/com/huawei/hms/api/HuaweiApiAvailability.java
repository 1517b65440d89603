// Stand-in for Huawei's push SDK (HMS): only the update listener type the app implements.
package com.huawei.hms.api;

public class HuaweiApiAvailability {

    public interface OnUpdateListener {
        void onUpdateFailed(ConnectionResult result);
    }
}
