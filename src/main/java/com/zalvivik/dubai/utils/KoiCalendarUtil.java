/*
 * Writes trip events into the device calendar through the CalendarContract provider, finds them
 * again by start time, and schedules or cancels a wake-up broadcast to KoiAlarmReceiver for a
 * trip. Every calendar provider call goes through KoiApplication.applicationContext, so that
 * context must be set before these methods run. Insert, lookup and delete all stay in calendar
 * KOI_CALENDAR_ID, which is what lets getCalendarEvent find rows that pushAppointmentsToCalender
 * wrote. The alarm methods pair on the trip's request id: addAlarm registers a PendingIntent under
 * it, and removeAlarm rebuilds an equal one to cancel it.
 */
package com.zalvivik.dubai.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.models.KoiCalendarEvent;
import com.zalvivik.dubai.receivers.KoiAlarmReceiver;

import java.util.Calendar;

public class KoiCalendarUtil {

    /**
     * Events are inserted into calendar row 1, and the lookups below keep to this same calendar.
     */
    public static final long KOI_CALENDAR_ID = 1;

    /**
     * Inserts one confirmed event for the trip and, when addReminders is set, an alert reminder
     * row tied to it; returns the provider's row id for the event, the value deleteCalendarEvent
     * takes.
     */
    public static long pushAppointmentsToCalender(KoiCalendarEvent calendarEvent,boolean addReminders) {

        ContentValues eventValues = new ContentValues();


        eventValues.put(CalendarContract.Events.CALENDAR_ID, KOI_CALENDAR_ID);

        eventValues.put(CalendarContract.Events.TITLE, "KOI TRIP");
        // event title
        eventValues.put(CalendarContract.Events.DESCRIPTION, calendarEvent.getDescription());
        // event
        // description

        eventValues.put(CalendarContract.Events.DTSTART, calendarEvent.getStartDate());
        eventValues.put(CalendarContract.Events.DTEND, calendarEvent.getEndDate());

        // The event is stamped with the device's default zone at the moment of insert, not with
        // any zone carried by the trip.
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar
                .getInstance().getTimeZone().getID()); // timezone
        eventValues.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);

        // HAS_ALARM is set on every insert, whether or not a reminder row follows.
        eventValues.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri eventUri = KoiApplication.applicationContext.getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, eventValues);
        // The row id is the last path segment of the returned Uri, so an event Uri ending in /57
        // gives 57; the reminder below needs it as its EVENT_ID.
        long eventID = Long.parseLong(eventUri.getLastPathSegment());
        // add reminder for event
        if (addReminders) {
            ContentValues reminders = new ContentValues();
            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
            // The alert fires 60 minutes before DTSTART.
            reminders.put(CalendarContract.Reminders.MINUTES, 60);
            reminders.put(CalendarContract.Reminders.METHOD,
                    CalendarContract.Reminders.METHOD_ALERT);
            Uri uri = KoiApplication.applicationContext.getContentResolver()
                    .insert(CalendarContract.Reminders.CONTENT_URI, reminders);
            long reminderID = Long.parseLong(uri.getLastPathSegment());
        }
        return eventID;
    }

    /**
     * Returns the first event of calendar KOI_CALENDAR_ID whose title passes isValidTitle, or null
     * if none does. With shouldTriggerAlarm the match is any DTSTART in [startTime, startTime +
     * 1 hour]; otherwise DTSTART must equal startTime exactly.
     */
    public static KoiCalendarEvent getCalendarEvent(long startTime, boolean shouldTriggerAlarm) {

        // projection array. Creating indices for this array instead of doing
        // dynamic lookups improves performance.
        String[] EVENT_PROJECTION = new String[]{
                CalendarContract.Events._ID,                           // 0
                CalendarContract.Events.DTSTART,                  // 1
                CalendarContract.Events.TITLE,                    // 2
                CalendarContract.Events.DESCRIPTION               // 3
        };

        String selectionEvent;
        String[] selectionArgsEvent;
        // Example: startTime 1,000,000 gives bounds 1,000,000 and 1,000,000 + 1000 * 60 * 60 =
        // 4,600,000, both inclusive, so an event starting exactly one hour later still matches.
        if (shouldTriggerAlarm) {
            selectionEvent = "((" + CalendarContract.Events.DTSTART + " >= ?) AND (" + CalendarContract.Events.DTSTART + " <= ?) AND (" + CalendarContract.Events.CALENDAR_ID + " == ?))";
            selectionArgsEvent = new String[]{Long.toString(startTime), Long.toString(startTime + KoiConstants.ONE_SEC * 60 * 60), Long.toString(KOI_CALENDAR_ID)};
        } else {
            selectionEvent = "((" + CalendarContract.Events.DTSTART + " == ?) AND (" + CalendarContract.Events.CALENDAR_ID + " == ?))";
            selectionArgsEvent = new String[]{Long.toString(startTime), Long.toString(KOI_CALENDAR_ID)};
        }



        ContentResolver cr = KoiApplication.applicationContext.getContentResolver();
        Cursor eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selectionEvent, selectionArgsEvent, null);

        KoiCalendarEvent calendarEvent = null;
        // No sort order is passed, so rows come in the provider's default order; a row failing
        // isValidTitle resets calendarEvent to null, so a rejected last row is never returned.
        while (eventCursor.moveToNext()) {
            long eventId = eventCursor.getLong(0);
            long date = eventCursor.getLong(1);
            String title = eventCursor.getString(2);
            String description = eventCursor.getString(3);
            calendarEvent = new KoiCalendarEvent(eventId, title, date, description);
            if (calendarEvent.isValidTitle()) {
                break;
            } else {
                calendarEvent = null;
            }
        }
        eventCursor.close();
        return calendarEvent;
    }


    public static void addAlarm(Context context, KoiCalendarEvent calendarEvent, boolean forceAlarmNow) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, KoiAlarmReceiver.class);
        intent.putExtra("scheduled_trip_request_id", calendarEvent.getRequestId());
        intent.putExtra("scheduled_trip_client_name", calendarEvent.getClientName());
        intent.putExtra("scheduled_trip_client_phone", calendarEvent.getClientMobile());
        intent.putExtra("scheduled_trip_client_address", calendarEvent.getClientAddress());
        intent.putExtra("scheduled_trip_start_date", calendarEvent.getStartDate());

        // The request id is the PendingIntent request code and FLAG_UPDATE_CURRENT refreshes the
        // extras of a matching PendingIntent, so calling again for the same request replaces the
        // earlier alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, calendarEvent.getRequestId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long dateTime = calendarEvent.getReminderDate();
        // RTC_WAKEUP reads dateTime as wall-clock epoch milliseconds and wakes the device; a time
        // already past fires at once.
        am.set(AlarmManager.RTC_WAKEUP, dateTime, pi);
    }

    /**
     * PendingIntent matching ignores extras, so an Intent with the same component and the same
     * request code finds the one addAlarm made; any exception is swallowed, so a missing alarm
     * passes silently.
     */
    public static void removeAlarm(Context context, int requestId) {
        try {
            Intent intent = new Intent(context, KoiAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
        }
    }


    /**
     * Looks up only the event starting exactly at startTime and deletes it only when its request
     * id equals requestId; any other case changes nothing.
     */
    public static void deleteCalendarEventForRequest(long startTime, int requestId) {
        KoiCalendarEvent calendarEvent = KoiCalendarUtil.getCalendarEvent(startTime, false);
        if (calendarEvent != null && calendarEvent.getRequestId() == requestId) {
            deleteCalendarEvent(calendarEvent.getEventId());
        }
    }

    public static void deleteCalendarEvent(long eventId) {

        ContentResolver cr = KoiApplication.applicationContext.getContentResolver();
        String selectionEvent = "(" + CalendarContract.Events._ID + " == ?)";
        String[] selectionArgsEvent = new String[]{Long.toString(eventId)};
        cr.delete(CalendarContract.Events.CONTENT_URI, selectionEvent, selectionArgsEvent);


    }
}
