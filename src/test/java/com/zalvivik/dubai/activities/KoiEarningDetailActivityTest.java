/*
 * Drives the earning and completed-rides screens down their drill-down from month to the weeks of
 * a month, to one week, to one day, against the backend that setUp starts and logs into. A screen
 * is opened with an Intent carrying FILTER_TYPE and FILTER_DATE, and open waits until its list has
 * an adapter. tapRow then finds the row whose start and end dates bracket today, taps it and
 * returns the Intent the tap started, which the next open reuses. The tapped row comes back
 * through a one-element array, so each test can compare the started Intent's extras with that
 * row's dates.
 */
package com.zalvivik.dubai.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.fragments.KoiEarningHistoryFragment;
import com.zalvivik.dubai.models.KoiEarning;
import com.zalvivik.dubai.models.KoiEarningSubModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDate;

import static com.zalvivik.dubai.KoiTestSupport.*;
import static com.zalvivik.dubai.activities.KoiEarningDetailActivity.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiEarningDetailActivityTest {

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd text, whose string order matches date order;
     * todayRow depends on that when it compares dates with compareTo.
     */
    static final String TODAY = LocalDate.now().toString();

    @Before
    public void setUp() throws Exception {
        // Every test here reads earnings for a logged-in driver, so the backend is started and the
        // session opened before each one.
        startBackend();
        logIn(MOBILE, PASSWORD);
    }

    /** Rows step month -> weeks of the month (dated by start) -> week (dated by end) -> day, in each family. */
    @Test
    public void stepsOneLevelFinerInBothFamilies() throws Exception {
        // Each array holds one family's levels, coarsest first: index 0 opens the first screen,
        // and each tap is expected to start the level at the next index.
        int[][] families = {{MONTHLY, WEEKS_IN_MONTH, WEEKLY, DAILY}, {MONTHLY_COMPLETED_RIDE, WEEKS_COMPLETED_IN_MONTH, WEEKLY_COMPLETED_RIDE, DAILY_COMPLETED_RIDE}};
        for (int[] family : families) {
            // The Intent is replaced after every tap by the Intent that tap started, so the next
            // open shows the level just reached.
            Intent intent = new Intent().putExtra(FILTER_TYPE, family[0]).putExtra(FILTER_DATE, TODAY);
            for (int level = 1; level < family.length; level++) {
                KoiEarningSubModel[] row = new KoiEarningSubModel[1];
                intent = tapRow(open(KoiEarningDetailActivity.class, intent), row);
                assertEquals(KoiEarningDetailActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(family[level], intent.getIntExtra(FILTER_TYPE, 0));
                // At level 2 (a weeks-of-month row tapped, leading to one week) the date passed on
                // is the row's end date; at levels 1 and 3 it is the start date.
                assertEquals(level == 2 ? row[0].getEnd_date() : row[0].getStart_date(), intent.getStringExtra(FILTER_DATE));
            }
        }
    }

    /** In trip history a period row shows its ride count and a journey row its fare; earning history shows fares. */
    @Test
    public void tripHistoryRowsShowRideCounts() throws Exception {
        KoiEarningSubModel[] row = new KoiEarningSubModel[1];
        // shownValue fills row[0] with the row the label came from, so the next assertion compares
        // against that same row.
        String shown = shownValue(MONTHLY, KoiEarningHistoryFragment.TRIP_HISTORY, row);
        assertEquals(row[0].getTotal_rides(), shown);
        // At DAILY level the row is a journey row, so even in trip history its label is a fare
        // string.
        assertEquals("AED 39.13", shownValue(DAILY, KoiEarningHistoryFragment.TRIP_HISTORY, row));
        shown = shownValue(MONTHLY, KoiEarningHistoryFragment.EARNING_HISTORY, row);
        assertEquals(row[0].getFare(), shown);
    }

    /** KoiCompletedRidesActivity lists the months given by its extras and opens a month's weeks;
     * its rows open the next level down in KoiEarningDetailActivity's terms. */
    @Test
    public void completedRidesActivityListsAndDrillsDown() throws Exception {
        // The rides screen is opened with its own extra keys, but its started Intent is read below
        // with KoiEarningDetailActivity's keys, so the two screens must agree on those key
        // strings.
        Intent intent = new Intent().putExtra(KoiCompletedRidesActivity.FILTER_TYPE, KoiCompletedRidesActivity.MONTHLY)
                .putExtra(KoiCompletedRidesActivity.FILTER_DATE, TODAY).putExtra(KoiCompletedRidesActivity.VIEW_TYPE, KoiEarningHistoryFragment.TRIP_HISTORY);
        Activity activity = open(KoiCompletedRidesActivity.class, intent);
        // The monthly view opened with today's date is expected to list six rows.
        assertEquals(6, ((ListView) activity.findViewById(R.id.earningListview)).getAdapter().getCount());
        KoiEarningSubModel[] row = new KoiEarningSubModel[1];
        Intent next = tapRow(activity, row);
        assertEquals(KoiEarningDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(KoiCompletedRidesActivity.WEEKS_IN_MONTH, next.getIntExtra(FILTER_TYPE, 0));
        assertEquals(row[0].getStart_date(), next.getStringExtra(FILTER_DATE));
        // Opening the detail screen with the started Intent checks that the drill-down lands on
        // weeks beginning at the tapped month's start date.
        ListView weeks = open(KoiEarningDetailActivity.class, next).findViewById(R.id.earningListview);
        assertEquals(row[0].getStart_date(), ((KoiEarningSubModel) weeks.getAdapter().getItem(0)).getStart_date());

        // Each pair is the level the rides screen is opened at and the level its tap should start;
        // as in the detail screen, a weeks-of-month tap passes the end date and the other taps
        // pass the start date.
        int[][] steps = {{KoiCompletedRidesActivity.WEEKS_IN_MONTH, WEEKLY}, {KoiCompletedRidesActivity.WEEKLY, DAILY}};
        for (int[] step : steps) {
            // The level is written under KoiEarningDetailActivity's FILTER_TYPE key into the same
            // Intent, and the test relies on the rides screen reading that key.
            next = tapRow(open(KoiCompletedRidesActivity.class, intent.putExtra(FILTER_TYPE, step[0])), row);
            assertEquals(step[1], next.getIntExtra(FILTER_TYPE, 0));
            assertEquals(step[0] == WEEKS_IN_MONTH ? row[0].getEnd_date() : row[0].getStart_date(), next.getStringExtra(FILTER_DATE));
        }
    }

    /** An answer without the section of the level shown hides the totals and lists nothing, in both screens. */
    @Test
    public void answerWithoutTheSectionHidesTheTotals() throws Exception {
        Activity detail = open(KoiEarningDetailActivity.class, new Intent().putExtra(FILTER_TYPE, DAILY).putExtra(FILTER_DATE, TODAY));
        Activity rides = open(KoiCompletedRidesActivity.class, new Intent().putExtra(KoiCompletedRidesActivity.FILTER_TYPE, KoiCompletedRidesActivity.MONTHLY)
                .putExtra(KoiCompletedRidesActivity.FILTER_DATE, TODAY));
        for (Activity activity : new Activity[]{detail, rides}) {
            // populateView is private, so it is called by reflection. Its argument is a KoiEarning
            // parsed from an empty JSON object, whose object fields Gson leaves null, so the
            // answer carries no section at all.
            ReflectionHelpers.callInstanceMethod(activity, "populateView", ClassParameter.from(KoiEarning.class, new Gson().fromJson("{}", KoiEarning.class)));
            // tv_total_earned is read by field name, so both screen classes must declare a field
            // with that name.
            assertEquals(View.GONE, ((View) ReflectionHelpers.getField(activity, "tv_total_earned")).getVisibility());
            assertEquals(0, ((ListView) activity.findViewById(R.id.earningListview)).getAdapter().getCount());
        }
    }

    /** The value today's row shows; row[0] receives the row. */
    private static String shownValue(int filterType, int viewType, KoiEarningSubModel[] row) throws Exception {
        Activity activity = open(KoiEarningDetailActivity.class, new Intent().putExtra(FILTER_TYPE, filterType)
                .putExtra(FILTER_DATE, TODAY).putExtra(VIEW_TYPE, viewType));
        ListView list = activity.findViewById(R.id.earningListview);
        int i = todayRow(list, row);
        // getView with a null convertView builds the row view anew from the adapter's binding,
        // independent of what the ListView has laid out.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_label_value)).getText().toString();
    }

    /** Starts an earning screen and waits for its list. */
    public static Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The adapter may still be unset when setup() returns, so the helper polls until it is
        // non-null before the tests read the list.
        waitFor(() -> ((ListView) activity.findViewById(R.id.earningListview)).getAdapter() != null);
        return activity;
    }

    /** Taps the list row covering today and returns the screen it starts; row[0] receives the row. */
    public static Intent tapRow(Activity activity, KoiEarningSubModel[] row) {
        ListView list = activity.findViewById(R.id.earningListview);
        // performItemClick with a null view and id 0 still calls the list's item click listener
        // with the chosen position.
        list.performItemClick(null, todayRow(list, row), 0);
        // getNextStartedActivity removes the Intent it returns, so each tap's Intent can be read
        // only once; null means the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the index of the first row with start ≤ TODAY ≤ end. If no row matches, row[0] is
     * left holding the last row and the AssertionError fails the test.
     */
    private static int todayRow(ListView list, KoiEarningSubModel[] row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            row[0] = (KoiEarningSubModel) list.getAdapter().getItem(i);
            if (row[0].getStart_date().compareTo(TODAY) <= 0 && row[0].getEnd_date().compareTo(TODAY) >= 0) {
                return i;
            }
        }
        throw new AssertionError("no row covers " + TODAY);
    }
}
