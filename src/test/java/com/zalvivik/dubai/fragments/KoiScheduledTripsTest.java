/*
 * Covers the scheduled-trips flow against the test backend: listing and confirming trips from the
 * side menu, arming a calendar event and an alarm when a scheduled request is accepted, and the
 * reminder screen that rings, snoozes and starts navigation. setUp logs in, gives
 * ShadowMediaPlayer an empty media info for every source so a data source can be set on a player,
 * and keeps the shadow AlarmManager that the tests read alarms from. tearDown clears the drivers/7
 * and requests backend nodes and runs the main looper's pending work, so one test's state does not
 * carry into the next. The helpers open the list, recognise it by its two-trip count and find the
 * reminder fragment by its tag.
 */
package com.zalvivik.dubai.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.adapters.KoiScheduledTripsAdapter;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.models.KoiTrip;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static com.zalvivik.dubai.KoiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiScheduledTripsTest {

    private KoiMainActivity mActivity;
    /**
     * Shadow of the activity's AlarmManager; peekNextScheduledAlarm reads alarms without removing
     * them.
     */
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        startBackend();
        logIn(MOBILE, PASSWORD);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        mActivity = startMain().get();
        mAlarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        firebase("drivers/7").removeValue();
        firebase("requests").removeValue();
        // Idling after clearing the nodes lets the app handle those changes before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu lists the driver's scheduled trips; Confirm sends status 6 and the reloaded list shows it confirmed;
     * the Scheduled tab shows the list fetched anew. */
    @Test
    public void listsScheduledTripsAndConfirms() throws Exception {
        ListView list = openScheduledList();
        // Row 1 is rendered with no view to reuse; its confirm button acts on request 104.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Lina Farah", ((TextView) row.findViewById(R.id.tv_client_name)).getText().toString());
        row.findViewById(R.id.btn_confirm_ride_action).performClick();
        // Confirming reloads the list, so the test waits for a different ListView instance that
        // again holds two trips.
        waitFor(() -> mActivity.findViewById(R.id.lv_trips) != list && scheduledList() != null);
        // The server's copy of request 104 must now carry status 6.
        assertEquals(6, serverRequest(104).getInt("status"));
        // The old row is passed as the view to reuse, so the reloaded adapter has to hide the
        // confirm button it showed before.
        View reloaded = scheduledList().getAdapter().getView(1, row, scheduledList());
        assertEquals(View.GONE, reloaded.findViewById(R.id.btn_confirm_ride_action).getVisibility());
        // the same row for a trip with no drop-off, e-mail or reference shows none of the earlier trip's
        ArrayList<KoiTrip> bare = new ArrayList<>();
        bare.add(new KoiTrip(new JSONObject("{\"id\":106,\"schedule_at\":\"2030-05-01 09:30:00\",\"user\":{\"first_name\":\"Omar\",\"mobile\":\"0501112233\"}}")));
        // Reusing the reloaded row is what could leave the earlier trip's text behind; the
        // concatenation below is empty only if all three fields are empty.
        View reused = new KoiScheduledTripsAdapter(mActivity, bare, null).getView(0, reloaded, list);
        assertEquals("", text(reused, R.id.tv_client_address_dropoff) + text(reused, R.id.tv_client_email) + text(reused, R.id.tv_client_reference));

        boolean[] cancelled = {false};
        // Request 105 is cancelled through the API directly; the flag only records that the
        // callback ran.
        KoiAPIManager.cancelTrip(105, "Cancelled by the passenger", (error, json) -> cancelled[0] = true);
        waitFor(() -> cancelled[0]);
        mActivity.findViewById(R.id.btn_completed_history).performClick();
        waitFor(() -> true);
        // Leaving the Scheduled tab and coming back makes it fetch the list anew.
        mActivity.findViewById(R.id.btn_scheduled_history).performClick();
        // Read directly rather than through scheduledList(), which returns null for any count
        // other than two.
        ListView shown = mActivity.findViewById(R.id.lv_trips);
        // After the cancellation only one trip remains, and it is the other trip, now at row 0.
        waitFor(() -> shown.getAdapter().getCount() == 1);
        assertEquals("Lina Farah", text(shown.getAdapter().getView(0, null, shown), R.id.tv_client_name));
    }

    /** Accepting a scheduled request adds the calendar event and an alarm 30 minutes ahead, which opens the reminder
     * (in a main screen it starts, or in the running one). */
    @Test
    public void acceptedScheduledRequestArmsAlarmThatOpensReminder() throws Exception {
        goOnline();
        // The status is set in the backend and the test waits until the logged-in driver reflects
        // it before a request is pushed.
        firebase("drivers/7/status").setValue(2);
        waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 2);
        // Pushing request 103 to the driver's node makes the main screen load the trip and show
        // its action button.
        firebase("drivers/7/request/id").setValue(103);
        waitFor(() -> mActivity.getTrip() != null && mActivity.findViewById(R.id.btn_trip_action) != null);
        long start = mActivity.getTrip().getScheduledDate().getTime();
        mActivity.findViewById(R.id.btn_trip_action).performClick();
        waitFor(() -> mAlarms.peekNextScheduledAlarm() != null);
        // The first content insert must be the calendar event, starting exactly at the trip's
        // scheduled time.
        ShadowContentResolver.InsertStatement event = shadowOf(mActivity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getUri());
        assertEquals(start, (long) event.getContentValues().getAsLong(CalendarContract.Events.DTSTART));
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        // The alarm fires 30 minutes, that is 1,800,000 ms, before the start.
        assertEquals(start - 30 * 60 * 1000, alarm.triggerAtTime);

        // With no running main screen, firing the alarm has to start a new KoiMainActivity that
        // carries the reminder flag and request id 103.
        KoiMainActivity.runningInstance = null;
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KoiMainActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue(launched.getBooleanExtra(KoiMainActivity.SCHEDULED_TRIP_REQUEST_REMINDER_KEY, false));
        assertEquals(103, launched.getIntExtra(KoiReminderFragment.REMINDER_REQUEST_ID, 0));
        // Building the activity from that intent must show the reminder fragment under its
        // class-name tag.
        KoiMainActivity opened = Robolectric.buildActivity(KoiMainActivity.class, launched).setup().get();
        waitFor(() -> opened.getFragmentManager().findFragmentByTag(KoiReminderFragment.class.getName()) != null);

        // With a running instance set, the same alarm opens the reminder in that screen instead.
        KoiMainActivity.runningInstance = mActivity;
        alarm.operation.send();
        waitFor(() -> reminder() != null && reminder().getView() != null);
        assertEquals("Maya Rahman", text(reminder().getView(), R.id.tv_client_name));
        assertEquals("Dismiss", text(reminder().getView(), R.id.btn_snooze));
    }

    /** A trip starting within 30 minutes rings; Snooze re-arms the alarm; Navigate starts it at the server and navigates to the pickup. */
    @Test
    public void reminderRingsSnoozesAndNavigates() throws Exception {
        ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        goOnline();
        ListView list = openScheduledList();
        // Tapping row 0 opens the reminder for its trip, request 105, which starts within 30
        // minutes and so rings.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_cell).performClick();
        waitFor(() -> reminder() != null && reminder().getView() != null);
        // The ringtone is read from the fragment's field by name to check that it is playing.
        Ringtone ringtone = ReflectionHelpers.getField(reminder(), "mRingTone");
        assertTrue(ringtone.isPlaying());
        assertEquals("Snooze", text(reminder().getView(), R.id.btn_snooze));
        // The alarm armed in advance goes off; Snooze arms it again.
        ((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE)).cancel(mAlarms.peekNextScheduledAlarm().operation);

        // The alarm armed in advance was cancelled just before, so any alarm found after this
        // click was armed by Snooze. Snooze also stops the ring and hides its button.
        reminder().getView().findViewById(R.id.btn_snooze).performClick();
        assertFalse(ringtone.isPlaying());
        assertNotEquals(View.VISIBLE, reminder().getView().findViewById(R.id.btn_snooze).getVisibility());
        // The snoozed alarm's intent carries the same request id, 105.
        Intent alarm = shadowOf(mAlarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(105, alarm.getIntExtra(KoiReminderFragment.REMINDER_REQUEST_ID, 0));

        // Navigate starts a navigation intent to the pickup coordinates, moves request 105 to
        // status 10 at the server and leaves no alarm scheduled.
        reminder().getView().findViewById(R.id.btn_navigate).performClick();
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals("google.navigation:q=25.0805,55.1403", shadowOf(mActivity).getNextStartedActivity().getDataString());
        assertEquals(10, serverRequest(105).getInt("status"));
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    /**
     * Waits until the logged-in driver's status becomes 1 after the online button is clicked.
     */
    private void goOnline() throws Exception {
        mActivity.findViewById(R.id.btn_go_online).performClick();
        waitFor(() -> KoiApplication.getLoggedInDriver().getStatus() == 1);
    }

    /**
     * Opens the side menu, finds the Scheduled rides entry by its label text and clicks the first
     * match, then waits until the list holds two trips.
     */
    private ListView openScheduledList() throws Exception {
        mActivity.findViewById(R.id.btn_slider).performClick();
        ArrayList<View> menuItem = new ArrayList<>();
        mActivity.getWindow().getDecorView().findViewsWithText(menuItem, mActivity.getString(R.string.label_scheduled_rides), View.FIND_VIEWS_WITH_TEXT);
        menuItem.get(0).performClick();
        waitFor(() -> scheduledList() != null);
        return scheduledList();
    }

    /**
     * Returns the list only once it has an adapter with exactly two rows, so it serves as a wait
     * condition as well as a getter.
     */
    private ListView scheduledList() {
        ListView list = mActivity.findViewById(R.id.lv_trips);
        return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2 ? list : null;
    }

    /**
     * Returns null while no reminder fragment is shown.
     */
    private KoiReminderFragment reminder() {
        return (KoiReminderFragment) mActivity.getFragmentManager().findFragmentByTag(KoiReminderFragment.class.getName());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
