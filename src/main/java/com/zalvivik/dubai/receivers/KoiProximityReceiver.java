/*
 * Reacts to a proximity alert by showing a toast and posting a notification titled with the
 * intent's name extra, saying whether the device is entering or exiting the area.
 */
package com.zalvivik.dubai.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zalvivik.dubai.R;

public class KoiProximityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String detailedAction;
        // A missing KEY_PROXIMITY_ENTERING extra defaults to false and is reported as exiting.
        if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
            Log.d(getClass().getSimpleName(), "entering");
            detailedAction = "entering";
        } else {
            Log.d(getClass().getSimpleName(), "exiting");
            detailedAction = "exiting";
        }

        // A missing name extra leaves the notification title null.
        String address = intent.getStringExtra("name");
        Toast.makeText(context, "Pling", Toast.LENGTH_LONG).show();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(address)
                        .setContentText("You are " + detailedAction + " a passed this location");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1111 means each alert replaces the previous notification instead of
        // stacking; the empty vibration pattern is passed along with max priority.
        mNotificationManager.notify(1111, mBuilder.setPriority(Notification.PRIORITY_MAX).setVibrate(new long[0]).build());
    }
}
