/*
 * Describes a scheduled trip as a calendar entry whose client details come from a KoiTrip, a JSON
 * string, an Intent or fixed test values. getJson and getIntent export those details, and the JSON
 * and Intent constructors read the same keys back. Neither export carries the title or event id,
 * and only the Intent carries the start time. End, reminder and description values are recomputed
 * from startDate and the client fields on every getter call; their fields only keep the last
 * result.
 */
package com.zalvivik.dubai.models;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class KoiCalendarEvent {


    /**
     * These are 30 minutes and 5 minutes in milliseconds (1,800,000 and 300,000); both products
     * fit in an int before widening to long.
     */
    public static final long REMINDER_DEFAULT = 1000 * 60 * 30;
    public static final long MIN_TIME_OFFSET = 1000 * 60 * 5;

    private static final String EVENT_REQUEST_ID_KEY = "request_id";
    private static final String EVENT_CLIENT_NAME_KEY = "client_name";
    private static final String EVENT_CLIENT_MOBILE_KEY = "client_mobile";
    private static final String EVENT_CLIENT_REFERENCE_KEY = "client_reference";
    private static final String EVENT_CLIENT_EMAIL_KEY = "client_email";
    private static final String EVENT_CLIENT_ADDRESS_KEY = "client_address";
    private static final String EVENT_CLIENT_ADDRESS_DROPOFF_KEY = "client_address_dropoff";

    private static final long SNOOZE_INTERVAL = 1000 * 60 * 5;//eventReminder add 30 minutes, snooze add 5 minutes

    /**
     * Prefix of every title built here and the text that isValidTitle checks for.
     */
    private static final String EVENT_TITLE_PRE_STRING = "KOI Trip";

    /**
     * Only the first constructor and setEventId set this; the other constructors leave it 0.
     */
    private long eventId;
    private String title;
    private long startDate;
    private long endDate;
    private long reminderDate;
    private long calendarReminderDate;
    private int requestId;
    private String clientName;
    private String clientAddress;
    private String clientAddressDropoff;
    private String clientMobile;
    private String clientEmail;
    private String clientReference;
    private String description;

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public String getClientAddressDropoff() {
        return clientAddressDropoff;
    }

    public String getClientMobile() {
        return clientMobile;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public String getClientReference() {
        return clientReference;
    }


    /**
     * Keeps the given id, title and start, then fills client fields from the JSON. Absent keys, or
     * a string that fails to parse, leave those fields null and requestId 0.
     */
    public KoiCalendarEvent(long eventId, String title, long dstart, String jsonString) {

        this.eventId = eventId;
        this.title = title;
        this.startDate = dstart;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            if (jsonObject != null) {
                if (jsonObject.has(EVENT_CLIENT_NAME_KEY)) {
                    clientName = jsonObject.getString(EVENT_CLIENT_NAME_KEY);
                }
                if (jsonObject.has(EVENT_CLIENT_MOBILE_KEY)) {
                    clientMobile = jsonObject.getString(EVENT_CLIENT_MOBILE_KEY);
                }

                if (jsonObject.has(EVENT_CLIENT_EMAIL_KEY)) {
                    clientEmail = jsonObject.getString(EVENT_CLIENT_EMAIL_KEY);
                }

                if (jsonObject.has(EVENT_CLIENT_REFERENCE_KEY)) {
                    clientReference = jsonObject.getString(EVENT_CLIENT_REFERENCE_KEY);
                }

                if (jsonObject.has(EVENT_REQUEST_ID_KEY)) {
                    requestId = jsonObject.getInt(EVENT_REQUEST_ID_KEY);
                }

                if (jsonObject.has(EVENT_CLIENT_ADDRESS_KEY)) {
                    clientAddress = jsonObject.getString(EVENT_CLIENT_ADDRESS_KEY);
                }

                if (jsonObject.has(EVENT_CLIENT_ADDRESS_DROPOFF_KEY)) {
                    clientAddressDropoff = jsonObject.getString(EVENT_CLIENT_ADDRESS_DROPOFF_KEY);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the title as prefix, dash and trip id, e.g. id 42 gives "KOI Trip-42". The trip's
     * traveller, start address and scheduled date must be non-null.
     */
    public KoiCalendarEvent(KoiTrip trip) {

        requestId = trip.getId();
        this.title = EVENT_TITLE_PRE_STRING + "-" + requestId;
        clientName = trip.getTraveller().getFullName();
        clientAddress = trip.getStartAddress().getCombinedAddress();
        clientAddressDropoff = trip.getDropOff();
        clientMobile = trip.getTraveller().getMobile();
        clientEmail = trip.getTraveller().getEmail();
        clientReference = trip.getReference();
        startDate = trip.getScheduledDate().getTime();
    }

    public KoiCalendarEvent(boolean isTest) {
        //test event
        requestId = 1233;
        this.title = EVENT_TITLE_PRE_STRING + "-" + requestId;

        clientName = "Alpha";

        clientAddress = "Dubai";
        clientMobile = "5550101010";

        // 32 minutes ahead is past the 30-minute reminder window, so getReminderDate returns about
        // two minutes from now; with no drop-off set, getDescription returns an empty string.
        startDate = System.currentTimeMillis() + 1000 * 60 * 32;
    }

    /**
     * Reads the extras that getIntent writes; missing ones give 0 for the id and start and null
     * for the strings.
     */
    public KoiCalendarEvent(Intent intent) {

        requestId = intent.getIntExtra("scheduled_trip_request_id", 0);
        clientName = intent.getStringExtra("scheduled_trip_client_name");
        clientMobile = intent.getStringExtra("scheduled_trip_client_phone");
        clientEmail = intent.getStringExtra("scheduled_trip_client_email");
        clientReference = intent.getStringExtra("scheduled_trip_client_reference");
        clientAddress = intent.getStringExtra("scheduled_trip_client_address");
        clientAddressDropoff = intent.getStringExtra("scheduled_trip_client_address_dropoff");

        startDate = intent.getLongExtra("scheduled_trip_start_date", 0);
    }

    public Intent getIntent() {
        Intent it = new Intent("intent.my.action");
        it.putExtra("scheduled_trip_request_id", getRequestId());
        it.putExtra("scheduled_trip_client_name", getClientName());
        it.putExtra("scheduled_trip_client_phone", getClientMobile());
        it.putExtra("scheduled_trip_client_email", getClientEmail());
        it.putExtra("scheduled_trip_client_reference", getClientReference());
        it.putExtra("scheduled_trip_client_address", getClientAddress());
        it.putExtra("scheduled_trip_client_address_dropoff", getClientAddressDropoff());
        it.putExtra("scheduled_trip_start_date", getStartDate());
        return it;
    }

    public JSONObject getJson() {
        JSONObject infoObject = new JSONObject();
        try {
            // In org.json a null value removes the key instead of storing it, so unset fields are
            // simply absent and the JSON constructor's has() checks skip them.
            infoObject.put(EVENT_REQUEST_ID_KEY, requestId);
            infoObject.put(EVENT_CLIENT_NAME_KEY, clientName);
            infoObject.put(EVENT_CLIENT_MOBILE_KEY, clientMobile);
            infoObject.put(EVENT_CLIENT_EMAIL_KEY, clientEmail);
            infoObject.put(EVENT_CLIENT_REFERENCE_KEY, clientReference);
            infoObject.put(EVENT_CLIENT_ADDRESS_KEY, clientAddress);
            infoObject.put(EVENT_CLIENT_ADDRESS_DROPOFF_KEY, clientAddressDropoff);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return infoObject;
    }

    public int getRequestId() {
        return requestId;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        // Always one hour after start; e.g. a 10:00 start ends at 11:00.
        endDate = startDate + (1000 * 60 * 60);
        return endDate;
    }

    public long getReminderDate() {
        //remind 30 minutes before start, or after the snooze interval if the start is sooner
        long timeDiff = 0;
        // A start already in the past counts as zero time left.
        if (startDate > System.currentTimeMillis()) {
            timeDiff = startDate - System.currentTimeMillis();
        }
        // E.g. a start in 45 minutes: 45 > 30, so the reminder is 15 minutes from now. A start in
        // 20 minutes, or one already passed, gives now plus 5 minutes.
        if (timeDiff > REMINDER_DEFAULT) {
            reminderDate = startDate - REMINDER_DEFAULT;
        } else {
            reminderDate = System.currentTimeMillis() + SNOOZE_INTERVAL;
        }

        return reminderDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getEventId() {
        return eventId;
    }

    public String getDescription() {
        description = "";
        // All three parts are required; e.g. "Alpha, Dubai, Airport", or an empty string if any
        // part is null.
        if (clientName != null && clientAddress != null && clientAddressDropoff != null) {
            description = clientName + ", " + clientAddress + ", " + clientAddressDropoff;
        }
        return description;
    }

    /**
     * Splits on "-" and compares the trimmed first piece ignoring case, so "koi trip - 7" is valid
     * and a title with no dash is compared whole. A title of only "-" splits to an empty array and
     * is invalid; a null title throws.
     */
    public boolean isValidTitle() {
        boolean valid = false;
        String[] titleSplitArray = title.split("-");
        if (titleSplitArray != null && titleSplitArray.length > 0) {
            String pre = titleSplitArray[0];
            valid = pre.trim().equalsIgnoreCase(EVENT_TITLE_PRE_STRING);
        }
        return valid;
    }

    public long getCalendarReminderDate() {
        //calendar reminder - always before start date
        calendarReminderDate = startDate-REMINDER_DEFAULT+MIN_TIME_OFFSET;
        return calendarReminderDate;
    }
}
