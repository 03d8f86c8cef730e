/*
 * Exercises the main screen for a logged-in driver: the title and menu, the online switch, losing
 * the network, position updates reaching Firebase and the map, and signing out. Each test logs in,
 * starts the main activity and acts through its views, waiting with waitFor for results that
 * arrive later from the backend or Firebase. setUp clears state that outlives a test within one
 * JVM, namely the static shared location manager and driver 7's Firebase node, so each test begins
 * on the offline screen. The fragment in the popup area is used throughout to tell which screen
 * the driver sees.
 */
package com.zalvivik.dubai.activities;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.maps.model.Marker;
import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.fragments.KoiOfflineFragment;
import com.zalvivik.dubai.fragments.KoiWaitingForRequestFragment;
import com.zalvivik.dubai.managers.KoiLocationManager;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.zalvivik.dubai.KoiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiMainActivityTest {

    @Before
    public void setUp() throws Exception {
        startBackend();
        // A fresh process has no location manager bound to an earlier test's activity.
        ReflectionHelpers.setStaticField(KoiLocationManager.class, "sSharedLocationManager", null);
        // Nor what earlier tests wrote for driver 7 as the dispatcher (status, request id).
        new Firebase(System.getProperty("koi.firebase.url")).child("drivers/7").setValue(null);
    }

    private static KoiMainActivity openMain(String mobile, String password) throws Exception {
        logIn(mobile, password);
        return startMain().get();
    }

    private static String text(KoiMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object popup(KoiMainActivity activity) {
        // The popup area holds one fragment at a time, and its class shows which state the driver
        // is in.
        return activity.getFragmentManager().findFragmentById(R.id.layout_popup_content);
    }

    private static void goOnline(KoiMainActivity activity) throws Exception {
        ((Switch) activity.findViewById(R.id.switch_online_slide_menu)).setChecked(true);
        // Checking the switch only starts going online; the test treats the waiting fragment's
        // arrival as the point where going online is complete.
        waitFor(() -> popup(activity) instanceof KoiWaitingForRequestFragment);
    }

    /** The title for the driver's type, the menu with name and car, the offline screen. */
    @Test
    public void mainScreenShowsDriverOffline() throws Exception {
        KoiMainActivity activity = openMain(MOBILE, PASSWORD);
        assertEquals("KOI 18", text(activity, R.id.tv_action_bar_title));
        assertEquals("Omar Haddad", text(activity, R.id.tv_profile_name));
        assertEquals("Toyota Camry", text(activity, R.id.tv_profile_vehicle));
        assertTrue(popup(activity) instanceof KoiOfflineFragment);
        assertEquals("Omar Haddad", text(activity, R.id.tv_profile_name_offline));
    }

    /** A type 2 driver is titled KOI 32; the menu's type switch makes it KOI 18/32. */
    @Test
    public void typeTwoDriverSwitchesTitle() throws Exception {
        // These credentials belong to a second driver in the backend data, one whose type gives
        // the KOI 32 title.
        KoiMainActivity activity = openMain("0507654321", "koi456");
        assertEquals("KOI 32", text(activity, R.id.tv_action_bar_title));
        ((Switch) activity.findViewById(R.id.switch_driver_type)).setChecked(true);
        assertEquals("KOI 18/32", text(activity, R.id.tv_action_bar_title));
    }

    /** The switch goes online (waiting screen, server time difference saved) and offline again. */
    @Test
    public void switchGoesOnlineAndOffline() throws Exception {
        KoiMainActivity activity = openMain(MOBILE, PASSWORD);
        // A difference left from an earlier session: going online replaces it with the one to this server.
        KoiApplication.setTimeDifference(3600);
        goOnline(activity);
        assertEquals(1, KoiApplication.getLoggedInDriver().getStatus());
        // A difference within 2 seconds shows that the old value of 3600 was replaced.
        assertTrue(Math.abs(KoiPersistenceStoreUtil.getTimeDifference()) <= 2);
        ((Switch) activity.findViewById(R.id.switch_online_slide_menu)).setChecked(false);
        // The status changes asynchronously, so the test waits for it to reach 4 before checking
        // the screen.
        waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 4);
        assertTrue(popup(activity) instanceof KoiOfflineFragment);
    }

    /** Losing the network while online puts the driver offline. */
    @Test
    public void networkLossGoesOffline() throws Exception {
        KoiMainActivity activity = openMain(MOBILE, PASSWORD);
        goOnline(activity);
        // The first broadcast goes out while Robolectric's default network is still connected, and
        // the main looper is idled to deliver it before the network is marked disconnected.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network becomes a disconnected Wi-Fi entry, so the next broadcast reports no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> popup(activity) instanceof KoiOfflineFragment);
        assertEquals(4, KoiApplication.getLoggedInDriver().getStatus());
    }

    /** A fix moves the driver marker and reaches drivers/<id>/l in Firebase. */
    @Test
    public void locationMovesMarkerAndReachesFirebase() throws Exception {
        KoiMainActivity activity = openMain(MOBILE, PASSWORD);
        goOnline(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.2131);
        fix.setLongitude(55.2797);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) activity.getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix);
        Object[] l = new Object[2];
        // Children 0 and 1 of l hold latitude and longitude, and each listener records one of them
        // into l.
        Firebase ref = new Firebase(System.getProperty("koi.firebase.url")).child("drivers/7/l");
        for (int i = 0; i < 2; i++) {
            // The index is copied into a final local because the anonymous listener cannot capture
            // the changing loop variable.
            final int index = i;
            ref.child("" + i).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Firebase returns non-integral numbers as Double, which is why the wait below
                    // compares against Double.valueOf.
                    l[index] = snapshot.getValue();
                }

                @Override
                public void onCancelled(FirebaseError error) {
                }
            });
        }
        waitFor(() -> Double.valueOf(25.2131).equals(l[0]) && Double.valueOf(55.2797).equals(l[1]));
        // The map object held in mGoogleMap keeps its markers in a list field, mMarkers, which is
        // read by reflection.
        List<Marker> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mGoogleMap"), "mMarkers");
        Marker driver = null;
        // The driver's marker is found by its title. If none matches, driver stays null and the
        // next line fails with a NullPointerException.
        for (Marker marker : markers) {
            if (activity.getString(R.string.map_current_position_marker_title).equals(marker.getTitle())) {
                driver = marker;
            }
        }
        // A tolerance of 1e-9 degrees is about a tenth of a millimetre on the ground.
        assertEquals(25.2131, driver.getPosition().latitude, 1e-9);
        assertEquals(55.2797, driver.getPosition().longitude, 1e-9);
    }

    /** An offline driver signs out from the menu straight to the login screen. */
    @Test
    public void offlineSignOutReturnsToLogin() throws Exception {
        KoiMainActivity activity = openMain(MOBILE, PASSWORD);
        clickSignOut(activity);
        assertSignedOut(activity);
    }

    /** An online driver is set offline at the server, then signed out. */
    @Test
    public void onlineSignOutGoesOfflineFirst() throws Exception {
        KoiMainActivity activity = openMain(MOBILE, PASSWORD);
        goOnline(activity);
        clickSignOut(activity);
        // An online sign-out finishes only after the screen goes offline, so the test waits here;
        // the offline case asserts at once.
        waitFor(activity::isFinishing);
        assertSignedOut(activity);
    }

    private static void clickSignOut(KoiMainActivity activity) {
        // The slide menu is opened before the sign-out entry is looked up by its text and clicked.
        activity.findViewById(R.id.btn_slider).performClick();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.label_sign_out), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void assertSignedOut(KoiMainActivity activity) {
        // Signed out means the main screen is finishing, the login screen has been started and no
        // driver remains saved.
        assertTrue(activity.isFinishing());
        assertEquals(KoiLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(KoiPersistenceStoreUtil.getSavedDriver());
    }
}
