/*
 * Builds a trip from a server JSON object and carries it as a mutable, serializable model. The
 * constructor reads each known key in turn, leaving a field at its default when the key is absent.
 * It also derives the start address, traveller and scheduled date from that same object. Getters
 * mostly return stored fields, while isScheduled, isNavigated, getPaymentType and getEndAddress
 * compute their answers from other state. deepClone copies the object through Java serialization.
 */
package com.zalvivik.dubai.models;

import android.util.Log;

import com.zalvivik.dubai.utils.KoiUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KoiTrip extends KoiObject implements Serializable {

    /**
     * Trip stage codes run from 1 to 7; the status field holds one only through setStatus, since
     * the constructor never assigns it.
     */
    public static final int TRIP_STATUS_REQUESTED  = 1;
    public static final int TRIP_STATUS_REJECTED   = 2;
    public static final int TRIP_STATUS_ACCEPTED   = 3;
    public static final int TRIP_STATUS_NAVIGATED  = 4;
    public static final int TRIP_STATUS_ARRIVED    = 5;
    public static final int TRIP_STATUS_STARTED    = 6;
    public static final int TRIP_STATUS_ENDED      = 7;

    /**
     * Request codes run from 1 to 11; requestStatus, unlike status, is filled from the JSON
     * "status" key in the constructor.
     */
    public static final int REQUEST_STATUS_OPEN          = 1;
    public static final int REQUEST_STATUS_SENT          = 2;
    public static final int REQUEST_STATUS_ACCEPTED      = 3;
    public static final int REQUEST_STATUS_CLOSED        = 4;
    public static final int REQUEST_STATUS_CANCELLED     = 5;
    public static final int REQUEST_STATUS_SCHEDULED     = 6;
    public static final int REQUEST_STATUS_COMPLETED     = 7;
    public static final int REQUEST_STATUS_STARTED       = 8;
    public static final int REQUEST_STATUS_TERMINATED    = 9;
    public static final int REQUEST_STATUS_PRE_STARTED   = 10;
    public static final int REQUEST_STATUS_ARRIVED       = 11;

    private int status;
    private KoiAddress startAddress;
    private KoiAddress endAddress;
    private KoiJourney journeyData;
    private int requestStatus;
    private boolean navigated;
    private double surgeMultiplier;
    private String paymentType;
    private String driverMessage;
    private int confirmed;
    /**
     * Boxed coordinates stay null when their key is missing, so callers can tell an absent value
     * from zero.
     */
    private Double lat;
    private Double lng;
    private Double dropLat;
    private Double dropLng;
    private String dropOff;
    private String reference;

    private KoiTraveller traveller;
    private int tipOffered;

    private Date scheduledDate;
    private int paymentTypeCode;
    private int koiTypeId;


    private boolean isInFeedBackState;

    public boolean isInFeedBackState() {
        return isInFeedBackState;
    }

    public void setInFeedBackState(boolean inFeedBackState) {
        isInFeedBackState = inFeedBackState;
    }

    public KoiTrip(JSONObject json) {
        super(json);

        // These logs run before any parsing; a missing schedule_at makes getString throw, and the
        // inner catch logs that without stopping construction.
        Log.d("APP", "KOI SCHEDULED TRIP KOITRIP "+json);
        Log.d("APP", "KOI SCHEDULED TRIP KOITRIP has schedule_at "+json.has("schedule_at"));
        try {
            Log.d("APP", "KOI SCHEDULED TRIP KOITRIP  schedule_at "+json.getString("schedule_at"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("APP", "KOI SCHEDULED TRIP KOITRIP  schedule_at exception "+e.toString());
        }

        // Any JSONException here, such as a non-integer "status", skips every later key and leaves
        // those fields at their defaults; a non-numeric coordinate string instead throws
        // NumberFormatException, which this catch does not handle.
        try {

            if (json.has("status")) {
                this.requestStatus = json.getInt("status");
            }

            // optInt yields 0 when koi_type_id is missing or not numeric, so this key never aborts
            // parsing.
            koiTypeId = json.optInt("koi_type_id");
            if (json.has("confirmed")) {
                this.confirmed = json.getInt("confirmed");
            }

            if (json.has("lat")) {
                this.lat = Double.parseDouble(json.getString("lat"));
            }

            if (json.has("lng")) {
                this.lng = Double.parseDouble(json.getString("lng"));
            }

            // Drop coordinates also skip an explicit JSON null, leaving the field null instead of
            // trying to parse it.
            if (json.has("drop_lat") && !json.isNull("drop_lat")) {
                this.dropLat = Double.parseDouble(json.getString("drop_lat"));
            }

            if (json.has("drop_lng") && !json.isNull("drop_lng")) {
                this.dropLng = Double.parseDouble(json.getString("drop_lng"));
            }

            if (json.has("drop_off")) {
                this.dropOff = json.getString("drop_off");
            }

            if (json.has("reference")) {
                this.reference = json.getString("reference");
            }

            if (json.has("user")) {
                JSONObject userJsonObject = json.getJSONObject("user");
                traveller = new KoiTraveller(userJsonObject);
            }

            // The null check lets a trip with "tip": null keep tipOffered at 0 instead of throwing
            // out of the outer try.
            if (json.has("tip") && !json.isNull("tip")) {
                tipOffered = json.getInt("tip");
            }

            if (json.has("schedule_at")) {
                Log.d("APP", "KOI SCHEDULED TRIP KOITRIP schedule_at "+json.getString("schedule_at"));
                // Whatever KoiUtil.getDate returns here is what isScheduled later tests against
                // null.
                scheduledDate = KoiUtil.getDate(json.getString("schedule_at"));
                Log.d("APP", "KOI SCHEDULED TRIP KOITRIP scheduledDate "+scheduledDate);
            }

            // This has its own catch-all, so a non-numeric payment_type leaves paymentTypeCode at
            // 0 without skipping the address and xxx parsing below; getPaymentType reports 0 as
            // cash.
            try {
                if (json.has("payment_type")) {
                    paymentTypeCode = Integer.parseInt(json.getString("payment_type"));
                }
            } catch (Exception ignored) {}

            // The start address is read from the same top-level object, not from a nested one.
            startAddress = new KoiAddress(json);

            // A present but non-numeric xxx value falls back to a multiplier of 0.0.
            if (json.has("xxx")) {
                try {
                    surgeMultiplier = json.getDouble("xxx");
                } catch (Exception e) {
                    surgeMultiplier = 0.0;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("APP", "KOI SCHEDULED TRIP KOITRIP exception "+e.toString());
        }
    }

    public int getKoiTypeId() {
        return koiTypeId;
    }

    public boolean isScheduled() {
        return scheduledDate != null;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public KoiTraveller getTraveller() {
        return traveller;
    }

    public void setTraveller(KoiTraveller traveller) {
        this.traveller = traveller;
    }

    public int getTipOffered() {
        return tipOffered;
    }

    public void setTipOffered(int tipOffered) {
        this.tipOffered = tipOffered;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public KoiAddress getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(KoiAddress startAddress) {
        this.startAddress = startAddress;
    }

    /**
     * The end address comes from journeyData, so this returns null until setJourneyData supplies a
     * journey.
     */
    public KoiAddress getEndAddress() {
        return journeyData != null ? journeyData.getEndAddress() : null;
    }

    public void setEndAddress(KoiAddress endAddress) {
        this.endAddress = endAddress;
    }

    public KoiJourney getJourneyData() {
        return journeyData;
    }

    public void setJourneyData(KoiJourney journeyData) {
        this.journeyData = journeyData;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }

    /**
     * Round-trips the object through in-memory Java serialization to give a separate copy of its
     * serializable state. Every referenced object, including the addresses, journey and traveller,
     * must be Serializable. Otherwise writeObject throws an IOException and null is returned.
     */
    public KoiTrip deepClone() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream);
            oos.writeObject(this);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(byteArrayInputStream);
            return (KoiTrip) ois.readObject();
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isNavigated() {
        // Reading this has a side effect: any unscheduled trip is marked navigated and reports
        // true, so setNavigated(false) only sticks for scheduled trips.
        if (!isScheduled()) {
            navigated = true;
        }
        return navigated;
    }

    public void setNavigated(boolean navigated) {
        this.navigated = navigated;
    }

    public double getSurgeMultiplier() {
        return surgeMultiplier;
    }

    /**
     * This takes an int, so only whole multipliers can be set here; the value widens to double.
     */
    public void setSurgeMultiplier(int surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }

    public String getPaymentType() {
        // Payment code 3 maps to corporate, 2 to card, and anything else, including the default 0,
        // to cash; for example, payment_type "2" gives CARD PAYMENT.
        return paymentTypeCode == 3 ? "CORPORATE BOOKING" : paymentTypeCode == 2 ? "CARD PAYMENT" : "CASH PAYMENT";
    }

    public String getDriverMessage() {
        return driverMessage;
    }

    public void setDriverMessage(String driverMessage) {
        this.driverMessage = driverMessage;
    }

    public int getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(int confirmed) {
        this.confirmed = confirmed;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getDropOff() {
        return dropOff;
    }

    public void setDropOff(String dropOff) {
        this.dropOff = dropOff;
    }

    public Double getDropLng() {
        return dropLng;
    }

    public void setDropLng(Double dropLng) {
        this.dropLng = dropLng;
    }

    public Double getDropLat() {
        return dropLat;
    }

    public void setDropLat(Double dropLat) {
        this.dropLat = dropLat;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
