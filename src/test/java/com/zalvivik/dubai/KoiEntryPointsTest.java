/*
 * Exercises the app's entry points under Robolectric: the trial screen's map page, the screen-lock
 * window flags, the proximity-alert receiver, the network and GPS receivers, analytics hits and
 * the ACRA set-up. Before each test the backend starts with fresh data and the shared driver is
 * logged in, so screens that need a session can open. Each test triggers its component by building
 * an activity or sending a broadcast. It then runs the main looper so the posted work completes,
 * and reads the outcome from Robolectric shadows.
 */
package com.zalvivik.dubai;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Switch;

import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.activities.KoiScreenLockActivity;
import com.zalvivik.dubai.activities.KoiTrialActivity;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.managers.KoiLocationManager;
import com.zalvivik.dubai.managers.KoiTrackingManager;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static com.zalvivik.dubai.KoiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiEntryPointsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The order matters: logIn calls the backend, so the backend must already be running.
        startBackend();
        logIn(MOBILE, PASSWORD);
    }

    /** The trial screen loads the map page, then calls its addMarker(). */
    @Test
    public void trialScreenLoadsMapPageAndAddsMarker() throws Exception {
        Activity activity = Robolectric.buildActivity(KoiTrialActivity.class).setup().get();
        ViewGroup layout = activity.findViewById(R.id.mainLayout);
        // The WebView is taken to be the layout's last child, so it must be added after all other
        // children.
        WebView web = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("file:///android_asset/koi_map_html.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = mApp.getAssets().open("koi_map_html.html")) {
            // The \A delimiter reads the whole asset as one token, so the check covers the entire
            // page for the function the activity calls later.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("function addMarker()"));
        }
        // Advances the main looper's clock by five seconds, so work posted with a delay of up to
        // five seconds runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("javascript:addMarker()", shadowOf(web).getLastLoadedUrl());
    }

    /** The screen-lock activity shows over the lock screen and turns the screen on. */
    @Test
    public void screenLockActivityShowsOverLockScreen() {
        int flags = Robolectric.buildActivity(KoiScreenLockActivity.class).setup().get().getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Masking with the wanted flags ignores any other window flags, while requiring all four
        // of these to be set.
        assertEquals(wanted, flags & wanted);
    }

    /** A proximity broadcast posts a notification titled with the place. */
    @Test
    public void proximityAlertPostsNotification() {
        // The entering extra is true, and the receiver is expected to use the name extra as the
        // notification title.
        mApp.sendBroadcast(new Intent(KoiLocationManager.PROXIMITY_ALERT_INTENT).putExtra("name", "Dubai Mall")
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        ShadowLooper.idleMainLooper();
        // Looks up the notification by the id the receiver posts it under; a different id would
        // return nothing.
        Notification notification = shadowOf(notificationManager()).getNotification(1111);
        assertEquals("Dubai Mall", shadowOf(notification).getContentTitle().toString());
        assertEquals("You are entering a passed this location", shadowOf(notification).getContentText().toString());
    }

    /** Network and GPS changes reach the open main screen (offline notification, GPS alert). */
    @Test
    public void receiversReportChangesToMainScreen() throws Exception {
        KoiMainActivity main = startMain().get();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first broadcast, sent with the default connected network, may itself post
        // notifications. cancelAll clears them so that only the offline notification gets counted.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        notificationManager().cancelAll();
        // A null active network makes the device appear offline to the receiver.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(main.getString(R.string.notification_offline), shadowOf(posted.get(0)).getContentText().toString());

        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Turning GPS off and then on again checks the alert's visibility in both directions.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_gps_alert).getVisibility());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.tv_gps_alert).getVisibility());
    }

    /** Screens report their names and going online reports an event to the tracker. */
    @Test
    public void analyticsReceiveScreensAndEvents() throws Exception {
        // The tracker is static and shared across tests, so hits are counted from this point on. A
        // null tracker means no hits have been sent yet.
        int before = KoiTrackingManager.tracker == null ? 0 : KoiTrackingManager.tracker.sentHits.size();
        KoiMainActivity main = startMain().get();
        // A view of only the hits sent while the main screen was starting.
        List<Map<String, String>> hits = KoiTrackingManager.tracker.sentHits.subList(before, KoiTrackingManager.tracker.sentHits.size());
        // In these hits, &t holds the hit type and &cd the screen name; the event below adds &ec
        // for the category and &ea for the action.
        assertTrue(hits.stream().anyMatch(hit -> "screenview".equals(hit.get("&t")) && "KoiMapActivity".equals(hit.get("&cd"))));
        assertTrue(hits.stream().anyMatch(hit -> "KoiOfflineFragment".equals(hit.get("&cd"))));
        ((Switch) main.findViewById(R.id.switch_online)).setChecked(true);
        // The hit is read right after setChecked, so the event must be sent on the calling thread.
        Map<String, String> event = KoiTrackingManager.tracker.sentHits.get(KoiTrackingManager.tracker.sentHits.size() - 1);
        assertEquals("event", event.get("&t"));
        assertEquals(main.getString(R.string.analytics_category_driver), event.get("&ec"));
        assertEquals(main.getString(R.string.analytics_action_go_online), event.get("&ea"));
        // KoiTestSupport.waitFor also waits for backend calls to finish, so the status change
        // started by the switch has completed before this check.
        waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 1);
    }

    /** ACRA is set to report a crash with the app's crash toast. */
    @Test
    public void acraShowsCrashToast() {
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals("KOI Driver stopped. A crash report is being sent.", mApp.getString(ACRA.getConfig().resToastText()));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
