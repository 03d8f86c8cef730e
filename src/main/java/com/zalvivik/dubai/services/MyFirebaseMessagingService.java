/*
 * Receives Firebase messages and posts a notification from the "body" and "title" entries when the
 * data payload is non-empty. On Android O and later it first registers a notification channel with
 * lights, vibration and a bundled sound. Tapping the notification opens the main activity. Its
 * Confirm action reopens that activity carrying the message and the notification's ID. The
 * notification ID and the request codes come from createID, which encodes the day and time to the
 * second.
 */
package com.zalvivik.dubai.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiMainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String NOTIFICATION_CHANNEL_ID ="my_notification_channel" ;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("APP", "FCM FIREBASE_MESSAGING_SERVICE "  );

        if (remoteMessage.getData().size() > 0) {
            Log.d("APP", "FCM Message data payload: " + remoteMessage.getData());
            // Either key may be missing, in which case null is passed on as the text.
            sendMyNotification(remoteMessage.getData().get("body"),remoteMessage.getData().get("title"));

        }
        if (remoteMessage.getNotification() != null) {
            Log.d("APP", "FCM Message Notification Body: " + remoteMessage.getNotification().getBody());


        }

    }

    private void sendMyNotification(String message,String title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel ID comes from a string resource, not from the NOTIFICATION_CHANNEL_ID field.
        String channelId = getString(R.string.default_notification_channel_id);
        // Channels exist only from API 26. Once a channel with this ID exists, the settings below
        // no longer change its sound or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "FCM", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Timings in milliseconds: no delay, buzz 1000, pause 500, buzz 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(Uri.parse("android.resource://"+getPackageName()+"/2131230721"), new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build());
            notificationManager.createNotificationChannel(notificationChannel);
        }

         int notificationId = createID();
        Intent intent = new Intent(this, KoiMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this tap intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, createID() /* Request code */, intent,PendingIntent.FLAG_ONE_SHOT);

        Intent intentCancell = new Intent(this,KoiMainActivity.class);
        intentCancell.putExtra("intentType",message);
        // Carries the notification's own ID as a string, for example "15143005" for the 15th at
        // 14:30:05.
        intentCancell.putExtra("id",Integer.toString(notificationId));
        intentCancell.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes are taken from the clock, so messages in different seconds get separate
        // PendingIntents and do not overwrite each other's extras.
        PendingIntent pendingIntentCancell = PendingIntent.getActivity(this, createID() /* Request code */, intentCancell,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,channelId)
                .setSmallIcon(R.drawable.rating_fill_unit_big)
                .addAction(R.drawable.close_button, "Confirm", pendingIntentCancell).setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message).setSound(Uri.parse("android.resource://"+getPackageName()+"/2131230721"))
                .setContentIntent(pendingIntent);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        // Two messages posted within the same second get the same ID, so the second replaces the
        // first.
        notificationManager.notify(notificationId/* ID of notification */, notificationBuilder.build());
    }
    /**
     * Formats the current time as day, hour, minute and second, then parses the digits. The 31st
     * at 23:59:59 gives 31235959, the largest possible value and well below Integer.MAX_VALUE.
     * Leading zeros drop, so the 5th at 09:03:07 gives 5090307, and values repeat each month.
     */
    public int createID(){
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss",  Locale.US).format(new Date()));
    }
}
