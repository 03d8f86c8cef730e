/*
 * Registers itself for broadcasts about location provider changes and passes each one to a
 * listener as the current GPS state. bind must come before unbind on the same context, because
 * unregistering a receiver that is not registered throws.
 */
package com.zalvivik.dubai.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.zalvivik.dubai.managers.KoiLocationManager;

/**
 * Tells the listener whether GPS is enabled each time the location providers change.
 */
public class KoiGPSProviderReceiver extends BroadcastReceiver {

    public interface KoiGPSProviderListener {
        void onProviderChanged(boolean available);
    }

    private KoiGPSProviderListener listener;

    public void bind(Context context, KoiGPSProviderListener listener) {
        this.listener = listener;
        context.registerReceiver(this, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    public void unbind(Context context) {
        listener = null;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives when no listener is set is ignored.
        if (listener != null) {
            // Sends the GPS state as read now instead of data from the intent, so every provider
            // change checks GPS again.
            listener.onProviderChanged(KoiLocationManager.isGpsEnabled(context));
        }
    }
}
