/*
 * Reports network changes as transitions. Once bind registers for connectivity broadcasts, each
 * broadcast is checked with KoiUtil.isOnline against the last known state, and the listener hears
 * only flips between online and offline.
 */
package com.zalvivik.dubai.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zalvivik.dubai.utils.KoiUtil;

public class KoiConnectivityReceiver extends BroadcastReceiver {

    public interface  KoiConnectivityListener {
        void onNetworkAvailabilityChanged(boolean connected);
    }

    /**
     * This starts false, so the first broadcast while online reports true; the sticky connectivity
     * broadcast can deliver one right after registering.
     */
    private boolean connection = false;

    private KoiConnectivityListener listener;

    public KoiConnectivityReceiver() {
    }

    public void bind(Context context, KoiConnectivityListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public void unbind(Context context) {
        listener = null;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener, broadcasts are ignored and connection is not updated, so hasConnection
        // can lag behind the real state.
        if (listener != null) {
            if (!connection && KoiUtil.isOnline()) {
                connection = true;
                listener.onNetworkAvailabilityChanged(true);
            } else if (connection && !KoiUtil.isOnline()) {
                connection = false;
                listener.onNetworkAvailabilityChanged(false);
            }
        }
    }

    public boolean hasConnection() {
        return connection;
    }

    public KoiConnectivityListener getListener() {
        return listener;
    }

    public void setListener(KoiConnectivityListener listener) {
        this.listener = listener;
    }
}
