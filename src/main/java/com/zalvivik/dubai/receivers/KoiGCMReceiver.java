/*
 * Forwards every incoming push intent to KoiGCMService by setting the intent's component to that
 * service.
 */
package com.zalvivik.dubai.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zalvivik.dubai.services.KoiGCMService;

public class KoiGCMReceiver extends WakefulBroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), KoiGCMService.class.getName());
        Log.d("APP", "FCM RECEIVER ");
        // startWakefulService holds a wake lock until the service calls completeWakefulIntent,
        // keeping the device awake while the message is handled.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
