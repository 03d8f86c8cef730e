package com.zalvivik.dubai.utils;

import com.zalvivik.dubai.models.KoiJourney;
import com.zalvivik.dubai.models.KoiTrip;

import org.json.JSONException;
import org.json.JSONObject;

public class KoiParseUtil {

    /**
     * If "data" contains "request", data is a journey wrapping the request; otherwise data is the
     * request itself. On a JSONException the error is printed and whatever was built is returned:
     * null if it happened before the trip was created.
     */
    public static KoiTrip parseResponse(JSONObject jsonResponse, KoiTrip existingTrip, boolean isScheduledTrip) {
        KoiTrip koiTrip = null;
        try {
            JSONObject data = jsonResponse.getJSONObject("data");
            // -1 marks "no journey wrapper", so a journey whose id is -1 would take the
            // request-only path.
            int journeyId = -1;
            JSONObject requestObject = data;
            KoiJourney journey = null;
            if (data.has("request")) {
                journeyId = data.getInt("id");
                requestObject = data.getJSONObject("request");
                journey = new KoiJourney(data);
            }
            koiTrip = new KoiTrip(requestObject);
            // Later checks override earlier ones. A finished journey with an end address beats a
            // started one, and request status 4 or 5 ends as 2 whatever the journey state.
            if (journeyId != -1) {
                koiTrip.setJourneyData(journey);
                koiTrip.setStatus(4);
                if (koiTrip.getJourneyData().getStartDate() != null) {
                    koiTrip.setStatus(6);
                }
                if (koiTrip.getJourneyData().getEndDate() != null && koiTrip.getJourneyData().getEndAddress() != null) {
                    koiTrip.setStatus(7);
                }
                if (koiTrip.getRequestStatus() == 5 || koiTrip.getRequestStatus() == 4) {
                    koiTrip.setStatus(2);
                }
            } else {
                // map the request status to the trip status
                if (koiTrip.getRequestStatus() == 1 || koiTrip.getRequestStatus() == 2) {
                    koiTrip.setStatus(1);
                } else if (koiTrip.getRequestStatus() == 3) {
                    koiTrip.setStatus(3);
                    // Request status 3 stays 3 only for scheduled trips; immediate ones go
                    // straight to 4.
                    if (!koiTrip.isScheduled()) {
                        koiTrip.setStatus(4);
                    }
                } else if (koiTrip.getRequestStatus() == 10) {
                    koiTrip.setStatus(4);
                } else if (koiTrip.getRequestStatus() == 11) {
                    koiTrip.setStatus(5);
                } else if (koiTrip.getRequestStatus() == 8) {
                    koiTrip.setStatus(6);
                } else if (koiTrip.getRequestStatus() == 4 || koiTrip.getRequestStatus() == 5 || koiTrip.getRequestStatus() == 9) {
                    koiTrip.setStatus(2);
                } else if (koiTrip.getRequestStatus() == 7) {
                    koiTrip.setStatus(7);
                } else if (koiTrip.getRequestStatus() == 6) {
                    // This branch uses the caller's isScheduledTrip flag, not the parsed trip's
                    // isScheduled.
                    if (isScheduledTrip == true) {
                        koiTrip.setStatus(3);
                    } else {
                        koiTrip.setStatus(2);
                    }
                }

                // An empty journey carrying the request id is attached, so getJourneyData is never
                // null on this path. Request statuses not listed above keep the status the KoiTrip
                // constructor gave them.
                koiTrip.setJourneyData(new KoiJourney());
                koiTrip.getJourneyData().setId(koiTrip.getId());
                String driverMessage = null;
                // "meta" and "driver_notice" are optional. When either is absent, the driver
                // message is set to null and any earlier message is cleared.
                if (jsonResponse.has("meta")) {
                    JSONObject meta = jsonResponse.getJSONObject("meta");
                    if (meta != null && meta.has("driver_notice")) {
                        driverMessage = meta.getString("driver_notice");
                    }
                }
                koiTrip.setDriverMessage(driverMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return koiTrip;
    }
}
