/*
 * Checks the reminder times KoiCalendarEvent works out from a trip's start, and that an event
 * built from a KoiTrip survives conversion to an intent and back. reminderDate sets start dates
 * relative to now through startingIn. intentRoundTrip builds an event from a trip, takes its
 * intent and builds a second event from that intent.
 */
package com.zalvivik.dubai.models;

import com.zalvivik.dubai.KoiTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(KoiTestRunner.class)
public class KoiCalendarEventTest {

    /**
     * One minute in milliseconds, 60,000.
     */
    private static final long MINUTE = 60 * 1000;

    /** More than 30 minutes ahead: 30 minutes before the start; sooner or already past: 5 minutes from now.
     * The calendar's reminder: 25 minutes before the start. */
    @Test
    public void reminderDate() {
        long now = System.currentTimeMillis();
        // A start 45 minutes ahead gives a reminder 15 minutes from now and a calendar reminder 20
        // minutes from now.
        assertEquals(now + 45 * MINUTE - 30 * MINUTE, startingIn(now + 45 * MINUTE).getReminderDate());
        assertEquals(now + 45 * MINUTE - 25 * MINUTE, startingIn(now + 45 * MINUTE).getCalendarReminderDate());
        // A start 20 minutes ahead is within the 30-minute window, so the reminder moves to about
        // five minutes from now, as it does for a start already 10 minutes past.
        assertAboutFiveMinutesFromNow(startingIn(now + 20 * MINUTE).getReminderDate());
        assertAboutFiveMinutesFromNow(startingIn(now - 10 * MINUTE).getReminderDate());
    }

    /** The trip's details survive the intent that the alarm and the main screen carry. */
    @Test
    public void intentRoundTrip() throws Exception {
        KoiTrip trip = new KoiTrip(new JSONObject("{\"id\":103,\"schedule_at\":\"2030-05-01 09:30:00\",\"street\":\"Airport Road\","
                + "\"area\":\"Al Garhoud\",\"city\":\"Dubai\",\"drop_off\":\"Jumeirah Lakes Towers\",\"reference\":\"KOI-103\","
                + "\"user\":{\"id\":5,\"first_name\":\"Maya\",\"last_name\":\"Rahman\",\"mobile\":\"0557778899\",\"email\":\"maya@example.com\"}}"));
        // The second event is built only from the first event's intent, so each assertion checks
        // one field that crossed the intent.
        KoiCalendarEvent event = new KoiCalendarEvent(new KoiCalendarEvent(trip).getIntent());
        assertEquals(103, event.getRequestId());
        assertEquals(trip.getScheduledDate().getTime(), event.getStartDate());
        assertEquals("Maya Rahman", event.getClientName());
        assertEquals("0557778899", event.getClientMobile());
        assertEquals("maya@example.com", event.getClientEmail());
        assertEquals("KOI-103", event.getClientReference());
        assertEquals(trip.getStartAddress().getCombinedAddress(), event.getClientAddress());
        assertEquals("Jumeirah Lakes Towers", event.getClientAddressDropoff());
    }

    private static KoiCalendarEvent startingIn(long start) {
        KoiCalendarEvent event = new KoiCalendarEvent(true);
        event.setStartDate(start);
        return event;
    }

    private static void assertAboutFiveMinutesFromNow(long reminder) {
        // The offset must be more than 4 and at most 5 minutes, allowing for the time that passes
        // between the event reading the clock and this check.
        long offset = reminder - System.currentTimeMillis();
        assertTrue(offset > 4 * MINUTE && offset <= 5 * MINUTE);
    }
}
