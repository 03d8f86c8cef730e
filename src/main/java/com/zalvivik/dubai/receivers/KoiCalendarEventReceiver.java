/*
 * Listens at runtime for calendar event reminder broadcasts and keeps a listener set by bind or
 * setListener; unbind clears the listener and unregisters.
 */
package com.zalvivik.dubai.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;

public class KoiCalendarEventReceiver extends BroadcastReceiver {

    public interface KoiCalendarEventListener {
        void onReceivedReminder(long eventId);
    }

    private KoiCalendarEventListener mListener;

    public void bind(Context context, KoiCalendarEventListener listener) {
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        // Reminder broadcasts carry a content URI, and a filter with no data scheme would not
        // match intents that have data.
        filter.addDataScheme("content");
        filter.addAction(CalendarContract.ACTION_EVENT_REMINDER);
        context.registerReceiver(this, filter);
    }

    public void unbind(Context context) {
        mListener = null;
        // unregisterReceiver throws if this receiver is not registered, so call unbind only after
        // bind.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(CalendarContract.ACTION_EVENT_REMINDER)) {
        }
    }

    public void setListener(KoiCalendarEventListener listener) {
        mListener = listener;
    }
}
