/*
 * Drives the app's push handling end to end under Robolectric. Before each test, setUp calls
 * startBackend, logIn and startMain in turn. Each test then feeds a push in, either by starting
 * MyFirebaseMessagingService with an FCM intent or through gcm(), which broadcasts a GCM message
 * and runs KoiGCMService on the service intent that was started. Posted notifications are found by
 * their content text through the shadow NotificationManager. A tap is imitated by handing the
 * Intent saved in a PendingIntent to the controller's newIntent. waitFor is then given a condition
 * on the driver status, the popup fragment or the server's request status.
 */
package com.zalvivik.dubai.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.fragments.KoiScheduledTripsFragment;
import com.zalvivik.dubai.fragments.KoiWaitingForRequestFragment;
import com.zalvivik.dubai.models.KoiCalendarEvent;
import com.zalvivik.dubai.utils.KoiCalendarUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.zalvivik.dubai.KoiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiPushTest {

    /**
     * Controller of the main activity started in setUp; newIntent on it delivers an Intent to that
     * running activity, as a notification tap would.
     */
    private ActivityController<KoiMainActivity> mController;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        startBackend();
        logIn(MOBILE, PASSWORD);
        mController = startMain();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** An FCM data message posts a notification whose Confirm confirms the ride at the server and opens the scheduled list. */
    @Test
    public void fcmConfirmConfirmsRideAndOpensScheduledList() throws Exception {
        String body = "New ride 104 starting at 18:00";
        // The FCM path: an Intent with the messaging action and title and body extras is run
        // through create() and startCommand(0, 1), the way the system would hand a data message to
        // the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Scheduled ride").putExtra("body", body)).create().startCommand(0, 1);
        Notification notification = notification(body);
        assertEquals("Confirm", notification.actions[0].title);

        // getSavedIntent returns the Intent wrapped in the Confirm action's PendingIntent, so
        // passing it to newIntent stands for tapping Confirm.
        mController.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        waitFor(() -> popup() instanceof KoiScheduledTripsFragment && serverRequest(104).getInt("status") == 6);
        // Once the ride is confirmed, the notification with this body is no longer posted.
        assertNull(notification(body));
    }

    /** A GCM driver_offline push puts the online driver offline with the offline notification; a cancelled request loses its alarm. */
    @Test
    public void gcmPushesGoOfflineAndRemoveCancelledAlarm() throws Exception {
        mController.get().findViewById(R.id.btn_go_online).performClick();
        waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 1);
        // An alarm for request 104 one hour ahead (3,600,000 ms from now) gives the cancel push
        // below an alarm to remove.
        KoiCalendarUtil.addAlarm(mContext, new KoiCalendarEvent(new Intent().putExtra("scheduled_trip_request_id", 104)
                .putExtra("scheduled_trip_start_date", System.currentTimeMillis() + 3600000)), false);
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm is checked present first, so the null after the cancel push shows that push
        // removed it.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(notification(mContext.getString(R.string.notification_offline)));

        gcm("{\"request_id\":104,\"status\":5}", "Ride 104 was cancelled");
        waitFor(() -> notification("Ride 104 was cancelled") != null);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        gcm("{\"opr\":\"driver_offline\"}", "Driver offline");
        waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 4);
        assertNotNull(notification(mContext.getString(R.string.notification_offline)));
        // The offline push is not shown with its own message text; only the app's offline
        // notification, absent before, appears.
        assertNull(notification("Driver offline"));
    }

    /** The confirm intent's text names the ride ("Cancelled ride N on ..." answers 5); a heatMap push opens the heat map. */
    @Test
    public void newIntentParsesRideIdOrOpensHeatMap() throws Exception {
        // The ride id is taken from the intentType text, 105 in "Cancelled ride 105 on ...", and
        // request 105 at the server reaches status 5.
        mController.newIntent(new Intent().putExtra("intentType", "Cancelled ride 105 on 18 Dec 10:00").putExtra("id", "12"));
        waitFor(() -> serverRequest(105).getInt("status") == 5);

        gcm("{\"push_type\":\"heatMap\"}", "Busy streets near you");
        waitFor(() -> notification("Busy streets near you") != null);
        Notification heatMap = notification("Busy streets near you");
        // the tap has an intent of its own: on a device the Cancel ride action's would replace its extras
        assertNotSame(heatMap.contentIntent, heatMap.actions[0].actionIntent);
        mController.newIntent(shadowOf(heatMap.contentIntent).getSavedIntent());
        waitFor(() -> popup() instanceof KoiWaitingForRequestFragment);
    }

    /** The GCM registration id is stored with the app version, and registered again when the version changes. */
    @Test
    public void registrationIdIsKeptPerAppVersion() throws Exception {
        // The app version tied to the registration id is kept under appVersion in the private
        // preferences file "aaa"; waiting for 1 shows registration finished for this build.
        SharedPreferences prefs = mController.get().getSharedPreferences("aaa", Context.MODE_PRIVATE);
        waitFor(() -> prefs.getInt("appVersion", 0) == 1);
        assertNotNull(mController.get().getRegistrationId());
        // commit() writes at once, so the second activity below already sees version 0 and must
        // register again and store 1.
        prefs.edit().putInt("appVersion", 0).commit();
        // setup() creates, starts and resumes a fresh main activity against the same preferences.
        Robolectric.buildActivity(KoiMainActivity.class).setup();
        waitFor(() -> prefs.getInt("appVersion", 0) == 1);
    }

    /**
     * Broadcasts the GCM receive action to this package with the message and custom JSON extras,
     * then idles the main looper so the receiver runs. It then starts KoiGCMService by hand on the
     * next started-service Intent, because Robolectric records started services without running
     * them.
     */
    private void gcm(String custom, String message) {
        mContext.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mContext.getPackageName())
                .putExtra("message", message).putExtra("custom", custom));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(KoiGCMService.class, service).create().startCommand(0, 1);
    }

    /**
     * Returns the first posted notification whose content text equals text, or null if none does,
     * so callers use it both to find a notification and to show one is gone. String.valueOf turns
     * a missing content text into "null" rather than throwing.
     */
    private Notification notification(String text) {
        for (Notification n : shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
                return n;
            }
        }
        return null;
    }

    /**
     * The fragment currently in the popup container, looked up through the framework
     * FragmentManager, or null when the container holds none.
     */
    private Object popup() {
        return mController.get().getFragmentManager().findFragmentById(R.id.layout_popup_content);
    }
}
