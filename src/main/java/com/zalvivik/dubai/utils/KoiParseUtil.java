/*
 * Turns a server trip response into a KoiTrip carrying a client-side trip status. The "data"
 * object is either a bare request or a journey that wraps the request under "request"; a journey
 * sets status from its own dates, while a bare request maps its request status and gets a
 * placeholder journey plus any driver notice from "meta". A JSONException is printed and whatever
 * was built so far is returned.
 */
package com.zalvivik.dubai.utils;

import com.zalvivik.dubai.models.KoiJourney;
import com.zalvivik.dubai.models.KoiTrip;

import org.json.JSONException;
import org.json.JSONObject;

public class KoiParseUtil {

    /**
     * Returns null when "data" is missing or parsing fails before the trip is built; a failure
     * after that returns the trip with status and journey only partly set.
     */
    public static KoiTrip parseResponse(JSONObject jsonResponse, KoiTrip existingTrip, boolean isScheduledTrip) {
        KoiTrip koiTrip = null;
        try {
            JSONObject data = jsonResponse.getJSONObject("data");
            int journeyId = -1;
            JSONObject requestObject = data;
            KoiJourney journey = null;
            // A "request" key marks a journey, and its "id" must be present, since getInt
            // otherwise throws and the parse ends with null.
            if (data.has("request")) {
                journeyId = data.getInt("id");
                requestObject = data.getJSONObject("request");
                journey = new KoiJourney(data);
            }
            koiTrip = new KoiTrip(requestObject);
            // Each later check overrides the earlier status: a journey with a start date, end date
            // and end address ends as ENDED, yet a cancelled or closed request turns it into
            // REJECTED whatever its dates.
            if (journeyId != -1) {
                koiTrip.setJourneyData(journey);
                koiTrip.setStatus(KoiTrip.TRIP_STATUS_NAVIGATED);
                if (koiTrip.getJourneyData().getStartDate() != null) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_STARTED);
                }
                if (koiTrip.getJourneyData().getEndDate() != null && koiTrip.getJourneyData().getEndAddress() != null) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_ENDED);
                }
                if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CANCELLED || koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CLOSED) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_REJECTED);
                }
            } else {
                // map the request status to the trip status
                if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_OPEN || koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_SENT) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_REQUESTED);
                } else if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_ACCEPTED) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_ACCEPTED);
                    if (!koiTrip.isScheduled()) {
                        koiTrip.setStatus(KoiTrip.TRIP_STATUS_NAVIGATED);
                    }
                } else if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_PRE_STARTED) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_NAVIGATED);
                } else if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_ARRIVED) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_ARRIVED);
                } else if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_STARTED) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_STARTED);
                } else if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CLOSED || koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CANCELLED || koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_TERMINATED) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_REJECTED);
                } else if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_COMPLETED) {
                    koiTrip.setStatus(KoiTrip.TRIP_STATUS_ENDED);
                } else if (koiTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_SCHEDULED) {
                    // A scheduled request counts as accepted only when the caller says it is
                    // loading scheduled trips, otherwise as rejected; a request status matched by
                    // no branch keeps whatever the KoiTrip constructor set.
                    if (isScheduledTrip == true) {
                        koiTrip.setStatus(KoiTrip.TRIP_STATUS_ACCEPTED);
                    } else {
                        koiTrip.setStatus(KoiTrip.TRIP_STATUS_REJECTED);
                    }
                }

                // The placeholder journey takes the request's own id, and saveTrip later uses that
                // id as the journey id for its files.
                koiTrip.setJourneyData(new KoiJourney());
                koiTrip.getJourneyData().setId(koiTrip.getId());
                String driverMessage = null;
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
