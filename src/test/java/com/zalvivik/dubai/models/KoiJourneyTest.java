/*
 * Tests KoiJourney.recalculateDistance on two paths. On a four-point path along one meridian, the
 * 2.5 km jump between the second and third points is left out of the total. An empty path gives
 * zero.
 */
package com.zalvivik.dubai.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zalvivik.dubai.KoiTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(KoiTestRunner.class)
public class KoiJourneyTest {

    /**
     * Distance in metres as Location.distanceBetween writes it into results[0], so the expected
     * sum does not rest on hand-worked distances.
     */
    private static float meters(LatLng a, LatLng b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    @Test
    public void recalculateDistanceSkipsHopsOfTwoKilometresOrMore() {
        // Hops of about 500 m, 2500 m (a GPS jump) and 300 m along a meridian.
        LatLng a = new LatLng(25.0, 55.0), b = new LatLng(25.0045, 55.0), c = new LatLng(25.0270, 55.0), d = new LatLng(25.0297, 55.0);
        KoiJourney journey = new KoiJourney();
        journey.getLocations().add(a);
        journey.getLocations().add(b);
        journey.getLocations().add(c);
        journey.getLocations().add(d);
        journey.recalculateDistance();
        // Only the a-b hop (about 500 m) and the c-d hop (about 300 m) count. The b-c hop of
        // 0.0225° latitude, about 2500 m, is dropped.
        assertEquals(meters(a, b) + meters(c, d), journey.getDistanceTravelledInMeters(), 0.01);
        assertEquals(800, journey.getDistanceTravelledInMeters(), 5);
        // A second call must still give 800, not 1600, so the total is rebuilt from the path
        // rather than added to.
        journey.recalculateDistance(); // again: the distance stays
        assertEquals(800, journey.getDistanceTravelledInMeters(), 5);
    }

    @Test
    public void recalculateDistanceOfNoPathIsZero() {
        KoiJourney journey = new KoiJourney();
        journey.recalculateDistance();
        assertEquals(0, journey.getDistanceTravelledInMeters(), 0);
    }
}
