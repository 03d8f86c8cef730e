/*
 * Tests how KoiParseUtil.parseResponse turns a server request or journey JSON into a KoiTrip. It
 * covers the mapping of request statuses to trip statuses, the scheduled cases, the journey and
 * driver notice attached to a request, and the journey wrapper whose nested request supplies the
 * trip id and status.
 */
package com.zalvivik.dubai.utils;

import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.models.KoiTrip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(KoiTestRunner.class)
public class KoiParseUtilTest {

    /**
     * Wraps data in a response envelope with meta code 200 and a driver_notice, and parses it with
     * a null second argument.
     */
    private static KoiTrip parse(String data, boolean scheduledTrip) throws Exception {
        return KoiParseUtil.parseResponse(new JSONObject("{\"meta\":{\"code\":200,\"driver_notice\":\"Use gate 3\"},\"data\":" + data + "}"), null, scheduledTrip);
    }

    @Test
    public void requestStatusMapsToTripStatus() throws Exception {
        // Pairs of request status and expected trip status: for example, request statuses 3 and 10
        // both give 4, and 4, 5, 6 and 9 all give 2.
        int[][] requestToTrip = {{1, 1}, {2, 1}, {3, 4}, {10, 4}, {11, 5}, {8, 6}, {4, 2}, {5, 2}, {9, 2}, {7, 7}, {6, 2}};
        for (int[] c : requestToTrip) {
            assertEquals("request status " + c[0], c[1], parse("{\"id\":101,\"status\":" + c[0] + "}", false).getStatus());
        }
        // With schedule_at set, request status 3 gives 3 without the scheduledTrip flag, and
        // status 6 also gives 3 when scheduledTrip is true.
        String scheduled = "{\"id\":103,\"schedule_at\":\"2030-01-02 09:30:00\",\"status\":";
        assertEquals(3, parse(scheduled + "3}", false).getStatus());
        assertEquals(3, parse(scheduled + "6}", true).getStatus());
    }

    @Test
    public void requestGetsJourneyOfItsIdAndDriverNotice() throws Exception {
        KoiTrip trip = parse("{\"id\":101,\"status\":2}", false);
        assertEquals(101, trip.getJourneyData().getId());
        assertEquals("Use gate 3", trip.getDriverMessage());
    }

    @Test
    public void journeyWrapperMapsToStartedEndedOrRejected() throws Exception {
        String started = "{\"id\":501,\"start_at\":\"2030-01-02 09:30:00\",";
        // With start_at and a nested request, the journey id is the outer 501 and the trip id is
        // the request's 90. Request status 8 gives 6, status 7 with end_at gives 7, and status 5
        // gives 2.
        KoiTrip trip = parse(started + "\"request\":{\"id\":90,\"status\":8}}", false);
        assertEquals(6, trip.getStatus());
        assertEquals(501, trip.getJourneyData().getId());
        assertEquals(90, trip.getId());
        assertEquals(7, parse(started + "\"end_at\":\"2030-01-02 09:50:00\",\"request\":{\"id\":90,\"status\":7}}", false).getStatus());
        assertEquals(2, parse(started + "\"request\":{\"id\":90,\"status\":5}}", false).getStatus());
    }
}
