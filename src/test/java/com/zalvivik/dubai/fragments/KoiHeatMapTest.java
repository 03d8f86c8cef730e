/*
 * Checks, under the project's Robolectric runner, that both heat-map screens draw the surge areas
 * served by the test backend, and that a map screen whose view is rebuilt destroys its earlier
 * MapView. setUp starts the backend, logs in, opens the main activity and then feeds the location
 * service a GPS fix; later assertions expect the driver's marker and the camera at that fix.
 * Screens are looked up in the popup container and polled with waitFor, because the fragment, its
 * map and its markers appear asynchronously. assertSurgeAreas holds the drawing checks the first
 * two tests share.
 */
package com.zalvivik.dubai.fragments;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.managers.KoiLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static com.zalvivik.dubai.KoiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(KoiTestRunner.class)
public class KoiHeatMapTest {

    /**
     * Main activity opened in setUp; every test reaches the fragments through its fragment
     * manager.
     */
    private KoiMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Order matters: the backend must answer before logIn, and the session must exist before
        // the main activity starts.
        startBackend();
        logIn(MOBILE, PASSWORD);
        mMain = startMain().get();
        // The simulated driver position; assertSurgeAreas expects the last marker and the camera
        // target at exactly these coordinates.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.2048);
        fix.setLongitude(55.2708);
        // Stamped with the current wall time and elapsed-realtime clock, so the fix is no older
        // than the test run.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes to the LocationManager of the context the shared KoiLocationManager holds,
        // so the app's own location manager is the one that receives it.
        Context context = KoiLocationManager.getSharedLocationManager(mMain).getContext();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The heat-map icon shows the waiting screen: a circle and a surge marker per area, centred on the driver. */
    @Test
    public void heatMapIconShowsSurgeAreas() throws Exception {
        // The click handler is called directly with a null view, as the test has no button view to
        // pass.
        mMain.onClickedHeatMap(null);
        waitFor(() -> mMain.getFragmentManager().findFragmentById(R.id.layout_popup_content) instanceof KoiWaitingForRequestFragment);
        KoiWaitingForRequestFragment fragment = (KoiWaitingForRequestFragment) mMain.getFragmentManager().findFragmentById(R.id.layout_popup_content);
        // heatMap is only non-null once the fragment has its map, so the assertions wait for it.
        waitFor(() -> fragment.heatMap != null);
        assertSurgeAreas(fragment.heatMap);
    }

    /** KoiHeatMapFragment draws the same when shown. */
    @Test
    public void heatMapFragmentShowsSurgeAreas() throws Exception {
        // Shown by adding it straight into the popup container, without going through the heat-map
        // button.
        KoiHeatMapFragment fragment = new KoiHeatMapFragment();
        mMain.getFragmentManager().beginTransaction().add(R.id.layout_popup_content, fragment).commit();
        waitFor(() -> fragment.heatMap != null);
        assertSurgeAreas(fragment.heatMap);
    }

    /** A map screen whose view is made anew, the fragment kept, destroys the map view it had. */
    @Test
    public void viewMadeAnewDestroysTheEarlierMap() throws Exception {
        mMain.onClickedHeatMap(null);
        waitFor(() -> mMain.getFragmentManager().findFragmentById(R.id.layout_popup_content) instanceof KoiWaitingForRequestFragment);
        // Runs the same check on two fragments: the waiting fragment the heat-map click already
        // placed, and a fresh KoiHeatMapFragment that still has to be put in with replace.
        for (Fragment fragment : new Fragment[]{mMain.getFragmentManager().findFragmentById(R.id.layout_popup_content), new KoiHeatMapFragment()}) {
            if (!fragment.isAdded()) {
                mMain.getFragmentManager().beginTransaction().replace(R.id.layout_popup_content, fragment).commit();
            }
            waitFor(() -> fragment.getView() != null);
            // The MapView is kept before detaching, because after the reattach the fragment's view
            // holds a new one.
            MapView earlier = fragment.getView().findViewById(R.id.id_heatmap);
            // Detach tears down the fragment's view but keeps the fragment; attach then makes the
            // view anew, which is the case under test.
            mMain.getFragmentManager().beginTransaction().detach(fragment).commit();
            waitFor(() -> fragment.getView() == null);
            mMain.getFragmentManager().beginTransaction().attach(fragment).commit();
            waitFor(() -> fragment.getView() != null);
            // The earlier MapView must have been destroyed by the time the new view exists.
            assertTrue((boolean) getField(earlier, "mDestroyed"));
        }
    }

    /**
     * The lists are fetched once from the map's fields by name and then read again by the poll, so
     * markers.size() is seen growing as markers are added. Four markers and three circles are
     * expected: markers 0 to 2 belong to the surge areas and marker 3 sits at the driver's fix.
     */
    private static void assertSurgeAreas(GoogleMap map) throws Exception {
        List<Object> circles = getField(map, "mCircles");
        List<Marker> markers = getField(map, "mMarkers");
        // Circles are counted only after all four markers are in, so the circle count is not read
        // too early.
        waitFor(() -> markers.size() == 4);
        assertEquals(3, circles.size());
        // Radius compared within 0.01, so 1200.0 matches anything from 1199.99 to 1200.01.
        assertEquals(1200.0, (double) getField(circles.get(0), "mRadius"), 0.01);
        assertAt(getField(circles.get(0), "mCenter"), 25.1972, 55.2796);
        assertEquals("1.8x surge", markers.get(0).getTitle());
        // The third surge marker must have its info window open.
        assertTrue((boolean) getField(markers.get(2), "mInfoWindowShown"));
        assertAt(markers.get(3).getPosition(), 25.2048, 55.2708);
        assertAt(((CameraPosition) getField(map, "mCameraPosition")).target, 25.2048, 55.2708);
    }

    /**
     * Compares both coordinates within 1e-9, tight enough that only the served value passes.
     */
    private static void assertAt(LatLng point, double latitude, double longitude) {
        assertEquals(latitude, point.latitude, 1e-9);
        assertEquals(longitude, point.longitude, 1e-9);
    }
}
