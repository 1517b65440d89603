/*
 * Keeps the running Application as a static instance and registers a connectivity receiver for the
 * app's lifetime. On every network change broadcast it works out the active network type and
 * passes it to each registered listener. getInstance returns null until onCreate has run.
 */
package com.altemex.karrobot.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app: tells the registered listeners when the network changes.
 */
public class KarApplication extends Application {
    private static KarApplication instance;
    /**
     * A copy-on-write list lets a listener add or remove itself while being notified, without a
     * ConcurrentModificationException in the loop in onReceive.
     */
    private final List<OnNetWorkChangeListener> netWorkChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Told the type of the now connected network (ConnectivityManager.TYPE_*), or -1 when there is
     * none.
     */
    public interface OnNetWorkChangeListener {
        void onNetWorkStatusChange(int net_work_status);
    }

    public static KarApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Example: a connected Wi-Fi network gives ConnectivityManager.TYPE_WIFI, while no
                // active network or one that is not yet connected gives -1.
                int type = info != null && info.isConnected() ? info.getType() : -1;
                for (OnNetWorkChangeListener listener : netWorkChangeListeners) {
                    listener.onNetWorkStatusChange(type);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addOnNetWorkChangeListener(OnNetWorkChangeListener listener) {
        // contains compares with equals, so the same listener object registered twice is notified
        // only once.
        if (!netWorkChangeListeners.contains(listener)) {
            netWorkChangeListeners.add(listener);
        }
    }

    public void removeOnNetWorkChangeListener(OnNetWorkChangeListener listener) {
        netWorkChangeListeners.remove(listener);
    }
}
