/*
 * Handles a scheduled-trip alarm by turning its intent into a calendar event. Only while a driver
 * is logged in, it either starts the main activity with that event's intent or hands the event to
 * the activity already running.
 */
package com.zalvivik.dubai.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.models.KoiCalendarEvent;

public class KoiAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KoiCalendarEvent event = new KoiCalendarEvent(intent);
        if (KoiApplication.getLoggedInDriver() != null) {
            if (KoiMainActivity.runningInstance == null) {
                Intent mainIntent = event.getIntent();
                mainIntent.putExtra("scheduled_trip_reminder", true);
                mainIntent.setComponent(new ComponentName(context.getPackageName(), KoiMainActivity.class.getName()));
                // NEW_TASK is required because a receiver's context is not an activity.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            } else {
                KoiMainActivity.runningInstance.onScheduledTimeReached(event);
            }
        }
    }
}
