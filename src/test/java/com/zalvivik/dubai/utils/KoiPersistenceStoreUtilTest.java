/*
 * Tests how KoiPersistenceStoreUtil keeps a saved trip and its journey files, the path and the
 * passed toll gates, stored per trip id. Saving a started trip keeps the files readable. Saving it
 * again with status 7 leaves both reading as empty. Saving null clears the trip, the current
 * journey id and the files.
 */
package com.zalvivik.dubai.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.models.KoiJourney;
import com.zalvivik.dubai.models.KoiTollGateTracker;
import com.zalvivik.dubai.models.KoiTrip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(KoiTestRunner.class)
public class KoiPersistenceStoreUtilTest {

    /** A started trip (request status 8) whose path and passed gate are recorded as the main screen does. */
    private static KoiTrip startedTripWithFiles() throws Exception {
        // Request status 8 parses to a started trip whose journey carries the request's id, 101,
        // so files written under trip.getId() are the ones read back under 101.
        KoiTrip trip = KoiParseUtil.parseResponse(new JSONObject("{\"data\":{\"id\":101,\"status\":8}}"), null, false);
        KoiJourney journey = trip.getJourneyData();
        journey.getLocations().add(new LatLng(25.21, 55.255));
        journey.getLocations().add(new LatLng(25.2113, 55.255));
        // The path is stored as the text of journey.getPath(), keyed by trip id.
        KoiPersistenceStoreUtil.writeLocations(journey.getPath().toString(), trip.getId());
        // The gate's name part, Al Barsha, is what the test checks after the round trip; the gate
        // list is stored as Gson JSON.
        journey.getPassedTollGates().add(new KoiTollGateTracker(new LatLng(25.2, 55.26), "3:Al Barsha:2"));
        KoiPersistenceStoreUtil.writeTollgates(new Gson().toJson(journey.getPassedTollGates()), trip.getId());
        return trip;
    }

    @Test
    public void startedTripKeepsItsFilesUntilItEnds() throws Exception {
        KoiTrip trip = startedTripWithFiles();
        // Saving a trip that is still started leaves both files in place.
        KoiPersistenceStoreUtil.saveTrip(trip);
        assertEquals(101, KoiPersistenceStoreUtil.getSavedTrip().getId());
        KoiJourney restored = new KoiJourney();
        restored.setLocations(KoiPersistenceStoreUtil.readLocations(101));
        restored.setTollgates(KoiPersistenceStoreUtil.readTollgates(101));
        assertEquals(2, restored.getLocations().size());
        // An exact compare: the second point's latitude comes back unchanged after the write and
        // read.
        assertEquals(25.2113, restored.getLocations().get(1).latitude, 0);
        assertEquals("Al Barsha", restored.getPassedTollGates().get(0).getTollGate().getName());
        // Status 7 ends the trip; after saving, reading either file gives an empty string, not
        // null.
        trip.setStatus(7);
        KoiPersistenceStoreUtil.saveTrip(trip);
        assertEquals("", KoiPersistenceStoreUtil.readLocations(101));
        assertEquals("", KoiPersistenceStoreUtil.readTollgates(101));
    }

    @Test
    public void clearingTheTripDeletesTheCurrentJourneyFiles() throws Exception {
        KoiPersistenceStoreUtil.saveTrip(startedTripWithFiles());
        assertEquals(101, KoiPersistenceStoreUtil.getCurrentJourneyId());
        // Saving null clears the trip; the current journey id falls to 0 and both files for 101
        // read as empty.
        KoiPersistenceStoreUtil.saveTrip(null);
        assertNull(KoiPersistenceStoreUtil.getSavedTrip());
        assertEquals(0, KoiPersistenceStoreUtil.getCurrentJourneyId());
        assertEquals("", KoiPersistenceStoreUtil.readLocations(101));
        assertEquals("", KoiPersistenceStoreUtil.readTollgates(101));
    }
}
