/*
 * Runs whole trips through the main screen. The test plays the dispatcher by writing to Firebase
 * under drivers/7 and requests/<id>, which starts and cancels trips, while it presses the trip
 * buttons, delivers GPS positions and reads back the server's request and journey rows. request()
 * logs in, goes online and sends a request id, and accepted() also accepts it. move() delivers a
 * position and waits until the driver marker reaches the new latitude, so later steps see that
 * position. mController and mActivity are per-test state that tearDown uses to end a running trip
 * before it clears the Firebase nodes. Geocoder is shadowed so every reverse lookup returns ROAD.
 */
package com.zalvivik.dubai.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.Marker;
import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.KoiTestSupport;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.fragments.KoiContactClientFragment;
import com.zalvivik.dubai.fragments.KoiTripCancelledByPassengerFragment;
import com.zalvivik.dubai.fragments.KoiTripFragment;
import com.zalvivik.dubai.fragments.KoiTripSummaryFragment;
import com.zalvivik.dubai.fragments.KoiWaitingForRequestFragment;
import com.zalvivik.dubai.managers.KoiLocationManager;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static com.zalvivik.dubai.KoiTestSupport.firebase;
import static com.zalvivik.dubai.KoiTestSupport.serverRequest;
import static com.zalvivik.dubai.KoiTestSupport.serverRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A trip request, its run to the rating, toll gates, contacting and cancelling, and a
 * cancellation from the dispatcher, all through the main screen against the backend stand-in.
 */
@RunWith(KoiTestRunner.class)
@Config(shadows = KoiTripFlowTest.KoiGeocoderShadow.class)
public class KoiTripFlowTest {

    private static final double PICKUP_LAT = 25.2100, PICKUP_LNG = 55.2550;
    // 150 m north of the pickup on the WGS84 ellipsoid
    private static final double NORTH_LAT = PICKUP_LAT + 150 / 110776.6;
    /**
     * The geocoder shadow and the assertions share this string, so the trip's end address and the
     * summary text can be checked exactly.
     */
    private static final String ROAD = "Sheikh Zayed Road, Trade Centre, Dubai";

    private ActivityController<KoiMainActivity> mController;
    private KoiMainActivity mActivity;
    /**
     * The elapsed-realtime stamp of the last position from move(). It starts at 0 and grows by 2 s
     * per call, so each position is newer than the one before.
     */
    private long mFixNanos;

    @Before
    public void setUp() throws Exception {
        KoiTestSupport.startBackend();
        // Robolectric's MediaPlayer needs media info for every data source it is given; an empty
        // MediaInfo for any source lets the app's sounds play without error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // mActivity is null when a test never started the screen or destroyed the screen itself.
        if (mActivity != null && mActivity.getTrip() != null) {
            mActivity.finishCurrentTrip(false, false, false); // ends the arrival-time timer
        }
        // Removing these nodes keeps a later test from picking up this test's driver state,
        // requests or toll gates.
        firebase("drivers/7").removeValue();
        firebase("requests").removeValue();
        firebase("_tollGates").removeValue();
        // Idling runs whatever these removals posted to the main looper before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestShowsCountdownAndAcceptNavigates() throws Exception {
        request(101);
        // The accept countdown begins at 10; after 4 seconds of looper time it is expected to read
        // 07, zero-padded.
        assertEquals("10", text(R.id.tv_time));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("07", text(R.id.tv_time));
        assertEquals("Surge 1.5x", text(R.id.tv_trip_surge));
        assertEquals("AED 5", text(R.id.tv_currency));
        assertEquals("Two suitcases, please help with the luggage", text(R.id.tv_trip_top_info_message));
        click(R.id.btn_trip_action);
        // Accepting puts the trip at status 4 in the app, while the request row on the server
        // reads 3.
        KoiTestSupport.waitFor(() -> mActivity.getTrip().getStatus() == 4);
        assertEquals(3, serverRequest(101).getInt("status"));
        assertEquals("Arrived", text(R.id.btn_trip_action));
        // 1.7 km from the driver's position at the stand-in at 30 km/h
        KoiTestSupport.waitFor(() -> text(R.id.tv_trip_top_info_message).equals("Time to passenger: 3 mins"));

        // leaving the screen ends the timer that asks for that time
        Timer timer = ReflectionHelpers.getField(mActivity, "mEstimatedTimeUpdateTimer");
        mController.pause().stop().destroy();
        // Clearing mActivity makes tearDown skip finishing a trip on a destroyed screen.
        mActivity = null;
        // A cancelled java.util.Timer rejects new tasks with IllegalStateException, so this shows
        // that destroying the screen cancelled the timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void engagedAndTimeLapseRejectAtServer() throws Exception {
        request(102);
        // The secondary button declines the request; the app drops the trip and the server row
        // ends at status 5.
        click(R.id.btn_trip_sec_action);
        KoiTestSupport.waitFor(() -> mActivity.getTrip() == null);
        assertEquals(5, serverRequest(102).getInt("status"));

        nextRequest(103);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(mActivity.getString(R.string.scheduled_trip_time_to_accept, "17"), text(R.id.tv_trip_top_info_message));
        // Nineteen more seconds run past the 17 still shown, so the request lapses and the server
        // records the same status as a decline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        KoiTestSupport.waitFor(() -> mActivity.getTrip() == null);
        assertEquals(5, serverRequest(103).getInt("status"));
    }

    /** A request while the main screen is hidden launches it, the screen woken for the longest accept time only. */
    @Test
    public void requestWhileHiddenWakesTheScreenForTheAcceptTime() throws Exception {
        KoiTestSupport.logIn(KoiTestSupport.MOBILE, KoiTestSupport.PASSWORD);
        mController = KoiTestSupport.startMain();
        mActivity = mController.get();
        click(R.id.btn_go_online);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentFragment instanceof KoiWaitingForRequestFragment);
        // Pausing hides the screen before the dispatcher marks the driver busy, so the request has
        // to bring the main screen back.
        mController.pause();
        firebase("drivers/7/status").setValue(2);
        KoiTestSupport.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null);
        assertEquals(KoiMainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After 21 seconds of looper time the wake lock is expected to be released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tripRunsFromArrivalToRating() throws Exception {
        accepted(101);
        KoiTestSupport.waitFor(() -> mapPadding()[3] > 0); // the map clears the trip panel
        click(R.id.btn_trip_action);
        // Pressing Arrived here asks for confirmation with alert_message_not_arrived; the test
        // presses the dialog's negative button, after which the trip reaches status 5 and the
        // server row 11.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.alert_message_not_arrived), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        KoiTestSupport.waitFor(() -> mActivity.getTrip().getStatus() == 5);
        assertEquals(11, serverRequest(101).getInt("status"));

        // From the pickup position, the next press moves the trip to status 6 without a dialog.
        move(PICKUP_LAT, PICKUP_LNG);
        click(R.id.btn_trip_action);
        KoiTestSupport.waitFor(() -> mActivity.getTrip().getStatus() == 6);
        move(NORTH_LAT, PICKUP_LNG);
        // The 150 m step shows as 0 min and 0.1 km in the running trip line.
        assertEquals("0 min, 0.1 km - CASH PAYMENT", text(R.id.tv_trip_top_info_message));

        click(R.id.btn_trip_action);
        // Ending the trip stacks the summary fragment; its view must exist before it is read.
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment instanceof KoiTripSummaryFragment && mActivity.mCurrentStackedFragment.getView() != null);
        JSONObject journey = serverJourney(101);
        assertEquals(150, journey.getInt("distance"));
        View summary = mActivity.mCurrentStackedFragment.getView();
        ((KoiTripFragment) mActivity.mCurrentFragment).showEmptyFragment(); // as in the feedback state: the panel goes
        KoiTestSupport.waitFor(() -> mapPadding()[3] == 0);
        // The shown fare is the server's bill with trailing zeros dropped; for example, a bill of
        // 12.50 is expected as AED 12.5.
        assertEquals("AED " + new BigDecimal(journey.getJSONObject("parts").getString("bill")).stripTrailingZeros().toPlainString(),
                ((TextView) summary.findViewById(R.id.tv_trip_fare)).getText().toString());
        // The end address is ROAD from the geocoder shadow, and the journey row stores that same
        // text as its end location.
        assertEquals("From Al Wasl Road, Jumeirah, Dubai to " + ROAD, ((TextView) summary.findViewById(R.id.tv_trip_from_to)).getText().toString());
        assertEquals(ROAD, journey.getString("end_location"));

        summary.findViewById(R.id.btn_trip_finish).performClick();
        // Finishing without a rating is refused with a toast; after 4 stars are set, finishing
        // succeeds and the server records a rating of 4.
        assertEquals(mActivity.getString(R.string.alert_provide_rating), ShadowToast.getTextOfLatestToast());
        ((RatingBar) summary.findViewById(R.id.rb_traveller_rating)).setRating(4);
        summary.findViewById(R.id.btn_trip_finish).performClick();
        KoiTestSupport.waitFor(() -> mActivity.mCurrentFragment instanceof KoiWaitingForRequestFragment);
        assertEquals(4, serverRequest(101).getInt("rating"));
    }

    @Test
    public void tollGatePassedInTripIsRecordedOnceAndSent() throws Exception {
        accepted(101);
        move(PICKUP_LAT, PICKUP_LNG);
        click(R.id.btn_trip_action);
        KoiTestSupport.waitFor(() -> mActivity.getTrip().getStatus() == 5);
        click(R.id.btn_trip_action);
        KoiTestSupport.waitFor(() -> mActivity.getTrip().getStatus() == 6);

        // A toll gate is stored through GeoFire at exactly the position the next move delivers, so
        // the driver passes it on that step.
        new GeoFire(firebase("_tollGates")).setLocation("3:Al Barsha:2", new GeoLocation(NORTH_LAT, PICKUP_LNG));
        move(NORTH_LAT, PICKUP_LNG);
        // The wait ends once Al Barsha has been persisted among the gates saved for request 101.
        KoiTestSupport.waitFor(() -> KoiPersistenceStoreUtil.readTollgates(101).contains("Al Barsha"));
        int toasts = ShadowToast.shownToastCount();
        // A second position 0.00005° east is about 5 m away at this latitude (0.00005 × 111320 ×
        // cos 25.2° ≈ 5.0 m), so it is still at the gate. The app toasts the gate name again, but
        // the gate must not be added a second time.
        move(NORTH_LAT, PICKUP_LNG + 0.00005);
        KoiTestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts && "Al Barsha".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, mActivity.getTrip().getJourneyData().getPassedTollGates().size());

        click(R.id.btn_trip_action);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment instanceof KoiTripSummaryFragment);
        JSONObject journey = serverJourney(101);
        // The journey sent to the server carries the single gate, with its charge in the salik
        // part.
        assertEquals(1, journey.getJSONArray("toll_gates").length());
        assertEquals(4.0, journey.getJSONObject("parts").getDouble("salik"), 0);
    }

    @Test
    public void contactClientAndCancelWithReason() throws Exception {
        accepted(101);
        click(R.id.btn_contact_client);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment instanceof KoiContactClientFragment && mActivity.mCurrentStackedFragment.getView() != null);
        View contact = mActivity.mCurrentStackedFragment.getView();
        assertEquals("Lina Farah", ((TextView) contact.findViewById(R.id.tv_client_name)).getText().toString());
        contact.findViewById(R.id.btn_call).performClick();
        // The call and SMS buttons start intents for the client's number, and each is taken from
        // the started intents in turn.
        assertEquals("tel:0551112233", shadowOf(mActivity).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:0551112233", sms.getAction() + " " + sms.getDataString());
        contact.findViewById(R.id.btn_close_contact_client).performClick();
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment == null);

        click(R.id.btn_cancel_trip);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment != null && mActivity.mCurrentStackedFragment.getView() != null);
        View cancel = mActivity.mCurrentStackedFragment.getView();
        // Submitting without a reason is refused with a toast, and the server status stays at 3,
        // the accepted value.
        cancel.findViewById(R.id.btn_submit_cancellation).performClick();
        assertEquals(mActivity.getString(R.string.toast_select_any_reason_for_delay), ShadowToast.getTextOfLatestToast());
        assertEquals(3, serverRequest(101).getInt("status"));
        // Choosing the emergency reason allows the cancellation, and the server stores emergency
        // as cancel_reason.
        cancel.findViewById(R.id.btn_emergency).performClick();
        cancel.findViewById(R.id.btn_submit_cancellation).performClick();
        KoiTestSupport.waitFor(() -> mActivity.getTrip() == null && mActivity.mCurrentFragment instanceof KoiWaitingForRequestFragment);
        assertEquals("emergency", serverRequest(101).getString("cancel_reason"));
    }

    @Test
    public void dispatcherCancelOrTerminateShowsCancelledScreen() throws Exception {
        accepted(101);
        // Writing 5 to the request's status cancels it as the dispatcher would; writing 9 later
        // gives the terminated text instead.
        firebase("requests/101/status").setValue(5);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment instanceof KoiTripCancelledByPassengerFragment && mActivity.mCurrentStackedFragment.getView() != null);
        View cancelled = mActivity.mCurrentStackedFragment.getView();
        assertEquals(mActivity.getString(R.string.label_trip_cancelled), ((TextView) cancelled.findViewById(R.id.tv_placeholder_passenger_cancelled_trip)).getText().toString());
        // Refresh closes the cancelled screen and returns to waiting, so the next request can
        // follow within the same test.
        cancelled.findViewById(R.id.btn_refresh).performClick();
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment == null && mActivity.mCurrentFragment instanceof KoiWaitingForRequestFragment);

        nextRequest(102);
        click(R.id.btn_trip_action);
        KoiTestSupport.waitFor(() -> mActivity.getTrip().getStatus() == 4);
        firebase("requests/102/status").setValue(9);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentStackedFragment instanceof KoiTripCancelledByPassengerFragment && mActivity.mCurrentStackedFragment.getView() != null);
        assertEquals(mActivity.getString(R.string.trip_terminated_from_cms),
                ((TextView) mActivity.mCurrentStackedFragment.getView().findViewById(R.id.tv_placeholder_passenger_cancelled_trip)).getText().toString());
    }

    /** A logged-in driver goes online with the offline screen's button and is sent the request. */
    private void request(int requestId) throws Exception {
        KoiTestSupport.logIn(KoiTestSupport.MOBILE, KoiTestSupport.PASSWORD);
        mController = KoiTestSupport.startMain();
        mActivity = mController.get();
        click(R.id.btn_go_online);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentFragment instanceof KoiWaitingForRequestFragment);
        firebase("drivers/7/status").setValue(2);
        // The app's status is awaited before the request id is written, so the two writes reach
        // the app in that order.
        KoiTestSupport.waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 2);
        firebase("drivers/7/request/id").setValue(requestId);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentFragment instanceof KoiTripFragment && mActivity.getTrip() != null && mActivity.mCurrentFragment.getView() != null);
    }

    /** The dispatcher frees the driver and sends the next request. */
    private void nextRequest(int requestId) throws Exception {
        // Clears the old request, then steps the status to 1 and back to 2, waiting in the app for
        // each value before the new id is written.
        firebase("drivers/7/request").removeValue();
        firebase("drivers/7/status").setValue(1);
        KoiTestSupport.waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 1);
        firebase("drivers/7/status").setValue(2);
        KoiTestSupport.waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 2);
        firebase("drivers/7/request/id").setValue(requestId);
        KoiTestSupport.waitFor(() -> mActivity.mCurrentFragment instanceof KoiTripFragment && mActivity.getTrip() != null && mActivity.mCurrentFragment.getView() != null);
    }

    private void accepted(int requestId) throws Exception {
        request(requestId);
        click(R.id.btn_trip_action);
        KoiTestSupport.waitFor(() -> mActivity.getTrip().getStatus() == 4);
    }

    /** A GPS fix through the LocationManager the app's location client listens to. */
    private void move(double lat, double lng) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        mFixNanos += 2_000_000_000L;
        location.setElapsedRealtimeNanos(mFixNanos);
        // The position goes to the LocationManager of the context held by the shared location
        // manager, which is the one the app listens to.
        Context context = KoiLocationManager.getSharedLocationManager(mActivity).getContext();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The marker latitude is compared exactly, so the value must pass through the app
        // unchanged for the wait to end.
        KoiTestSupport.waitFor(() -> ReflectionHelpers.<Marker>getField(mActivity, "mCurrentPositionMarker").getPosition().latitude == lat);
    }

    private int[] mapPadding() {
        // The map object's padding array is read by reflection; the trip tests check its element
        // 3.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mActivity, "mGoogleMap"), "mPadding");
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** The phone's reverse geocoding service: one road name for any position. */
    @Implements(Geocoder.class)
    public static class KoiGeocoderShadow {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns one address for any coordinates, positioned at the queried point; maxResults
            // is ignored.
            Address address = new Address(Locale.US);
            address.setAddressLine(0, ROAD);
            address.setLocality("Dubai");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    private static JSONObject serverJourney(int requestId) throws Exception {
        return serverRow("journeys", "request_id", requestId);
    }
}
