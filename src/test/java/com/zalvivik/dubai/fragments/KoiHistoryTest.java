/*
 * Drives the driver's ride and earning history screens from the main activity against the test
 * backend, checking the totals on each tab and that a day's ride opens its detail activity. Each
 * test opens a screen through a KoiMainActivity click handler and polls with waitFor. openDayRow
 * follows the chain of intents: the Total rides button starts KoiEarningDetailActivity with a
 * filter type; that activity is built and tapped with helpers from KoiEarningDetailActivityTest;
 * and the intent the tap yields is built into the detail activity. click and text look views up in
 * the main activity only.
 */
package com.zalvivik.dubai.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiBookingDetailsActivity;
import com.zalvivik.dubai.activities.KoiEarningDetailActivity;
import com.zalvivik.dubai.activities.KoiJourneyDetailsActivity;
import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.models.KoiEarningSubModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.DayOfWeek;
import java.time.LocalDate;

import static com.zalvivik.dubai.KoiTestSupport.*;
import static com.zalvivik.dubai.activities.KoiEarningDetailActivityTest.open;
import static com.zalvivik.dubai.activities.KoiEarningDetailActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiHistoryTest {

    /**
     * Main activity opened in setUp after the backend and login; all clicks and text reads go
     * through it.
     */
    private KoiMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        startBackend();
        logIn(MOBILE, PASSWORD);
        mMain = startMain().get();
    }

    /** The completed tab shows today's rides, week and month tabs switch, a day's ride opens its booking. */
    @Test
    public void completedRidesOpenTheBooking() throws Exception {
        mMain.onClickedScheduledRides(null);
        // The history tabs are created asynchronously, so the test waits for the completed tab
        // before clicking it.
        waitFor(() -> mMain.findViewById(R.id.btn_completed_history) != null);
        click(R.id.btn_completed_history);
        waitFor(() -> text(R.id.btn_trip_total_ride_completed).equals("Total rides 1"));
        click(R.id.btn_weekly_completed_trips);
        // The expected weekly total depends on the weekday: 1 when today is Monday, 2 on any other
        // day.
        String week = "Total rides " + (LocalDate.now().getDayOfWeek() == DayOfWeek.MONDAY ? 1 : 2);
        waitFor(() -> text(R.id.btn_trip_total_ride_completed).equals(week));
        click(R.id.btn_monthly_completed_trips);
        waitFor(() -> text(R.id.btn_trip_total_ride_completed).equals("Total rides 5"));
        // The daily tab is selected again before opening a row, so the day list is started with
        // DAILY_COMPLETED_RIDE as its filter.
        click(R.id.btn_daily_completed_trips);
        waitFor(() -> text(R.id.btn_trip_total_ride_completed).equals("Total rides 1"));
        Activity booking = openDayRow(R.id.btn_trip_total_ride_completed, KoiEarningDetailActivity.DAILY_COMPLETED_RIDE);
        assertEquals(KoiBookingDetailsActivity.class, booking.getClass());
        // The booking screen fills its fields after it opens, so the test waits on the passenger
        // before checking the other fields.
        waitFor(() -> ((TextView) booking.findViewById(R.id.tv_passenger)).getText().toString().equals("Lina Farah"));
        assertEquals("90", ((TextView) booking.findViewById(R.id.tv_booking_id)).getText().toString());
        assertEquals("Jumeirah", ((TextView) booking.findViewById(R.id.tv_pickup)).getText().toString());
        assertEquals("Business Bay", ((TextView) booking.findViewById(R.id.tv_dropoff)).getText().toString());
    }

    /** Earning history shows today's bill, fare, salik, fee and earning; a day's ride opens its journey figures. */
    @Test
    public void earningHistoryOpensTheJourney() throws Exception {
        mMain.onClickedEarningHistory(null);
        // Both conditions are needed: the view may not exist yet, and then its text must arrive.
        // The expected figures are consistent with one another: fare 39.13 plus salik 4 plus the
        // tip of 5 shown later gives 48.13, and 48.13 minus the 7.83 fee gives 40.3.
        waitFor(() -> mMain.findViewById(R.id.tv_total_bill) != null && text(R.id.tv_total_bill).equals("AED 48.13"));
        assertEquals("AED 39.13", text(R.id.tv_fare));
        assertEquals("AED 4", text(R.id.tv_salik));
        assertEquals("AED 7.83", text(R.id.tv_koi_fee));
        assertEquals("AED 40.3", text(R.id.tv_total_earned));
        click(R.id.btn_monthly_history);
        // The monthly tab updates its total without a wait, so this is checked right after the
        // click.
        assertEquals("Total rides 5", text(R.id.btn_total_ride));
        // Back to the daily tab so openDayRow sees the DAILY filter type.
        click(R.id.btn_daily_history);
        Activity journey = openDayRow(R.id.btn_total_ride, KoiEarningDetailActivity.DAILY);
        assertEquals(KoiJourneyDetailsActivity.class, journey.getClass());
        waitFor(() -> ((TextView) journey.findViewById(R.id.tv_total_bill)).getText().toString().equals("AED 48.13"));
        // The journey screen joins the two combined addresses with a space, a dash and a space.
        assertEquals("Al Wasl Road, Jumeirah, Dubai  -  Bay Avenue, Business Bay, Dubai", ((TextView) journey.findViewById(R.id.tv_trip_from_to)).getText().toString());
        assertEquals("AED 7.83", ((TextView) journey.findViewById(R.id.tv_koi_fee)).getText().toString());
        assertEquals("AED 5", ((TextView) journey.findViewById(R.id.tv_tip)).getText().toString());
    }

    /** Journey history is the same screen in trip mode: ride totals instead of earnings. */
    @Test
    public void journeyHistoryShowsRideTotals() throws Exception {
        mMain.onClickedJourneyHistory(null);
        waitFor(() -> mMain.findViewById(R.id.btn_trip_total_ride) != null && text(R.id.btn_trip_total_ride).equals("Total rides 1"));
        // In trip mode the earning figures are hidden and only the ride total is shown.
        assertEquals(View.GONE, mMain.findViewById(R.id.earningContainer).getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.btn_trip_total_ride).getVisibility());
        click(R.id.btn_trip_total_ride);
        // Clicking the total starts the detail activity with VIEW_TYPE set to TRIP_HISTORY; a
        // missing extra would read as 0 and fail.
        assertEquals(KoiEarningHistoryFragment.TRIP_HISTORY, shadowOf(mMain).getNextStartedActivity().getIntExtra(KoiEarningDetailActivity.VIEW_TYPE, 0));
    }

    /** Total rides opens the day's list (filterType: the selected tab); its ride opens the detail screen. */
    private Activity openDayRow(int totalRides, int filterType) throws Exception {
        click(totalRides);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next started activity.
        Intent day = shadowOf(mMain).getNextStartedActivity();
        assertEquals(filterType, day.getIntExtra(KoiEarningDetailActivity.FILTER_TYPE, 0));
        // The day-list activity is built from that intent, and tapRow returns the intent its row
        // tap starts.
        Intent detail = tapRow(open(KoiEarningDetailActivity.class, day), new KoiEarningSubModel[1]);
        // Every detail screen checked here belongs to journey 90.
        assertEquals(90, detail.getIntExtra("journey_id", 0));
        // Builds whichever activity class the intent names, so callers can check which screen a
        // ride opens.
        return Robolectric.buildActivity(Class.forName(detail.getComponent().getClassName()).asSubclass(Activity.class), detail).setup().get();
    }

    private void click(int id) {
        mMain.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }
}
