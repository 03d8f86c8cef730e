/*
 * Shows surge areas as translucent circles on a Google map, each with a titled marker, then marks
 * and centres on the device's current position. The view is inflated in onCreateView and the
 * MapView gets onCreate forwarded. initMap then obtains the map asynchronously, and only once
 * onMapReady stores it in heatMap is the surge list requested from the attached activity, with
 * this fragment passed along. onFetchedSurgePlaceList turns each entry into a KoiHeatCircleData
 * and draws it, and both of its paths end in setUpCurrentLocationMarker. The remaining lifecycle
 * overrides forward events to the MapView.
 */
package com.zalvivik.dubai.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.managers.KoiLocationManager;
import com.zalvivik.dubai.models.KoiHeatCircleData;
import com.zalvivik.dubai.models.KoiSurgeAreas;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses google maps to display the surge areas as a heat map.
 */
public class KoiHeatMapFragment extends KoiBaseFragment {

    /**
     * Null until onMapReady runs; the drawing methods dereference it without a check, so
     * onFetchedSurgePlaceList must not be called before the map is ready.
     */
    GoogleMap heatMap;
    MapView heatMapView;
    /**
     * Holds only the marker of the last circle drawn, since each showHeatCircle call overwrites
     * it.
     */
    private Marker heatMapMarker;

    private static final int CIRCLE_RADIUS_KM = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_heat_map, container, false);
        heatMapView = (MapView) mView.findViewById(R.id.id_heatmap);
        // MapView needs its lifecycle forwarded by hand: onCreate must run before getMapAsync, and
        // onResume, onPause, onDestroy (with this view) and onLowMemory are passed on below.
        heatMapView.onCreate(savedInstanceState);
        Log.d("APP", "KOI MAP ONCREATE ");

        initMap();

        return mView;
    }

    //Function to initialize the map
    private void initMap() {
        // A failure here is only logged; getMapAsync below is still called.
        try {
            MapsInitializer.initialize(getActivity());
            Log.d("APP", "KOI MAP initmap ");
        } catch (Exception e) {
            Log.d("APP", "KOI MAP exception " + e);

            e.printStackTrace();
        }

        heatMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Stored before the list is requested, so a reply to this request finds heatMap
                // already set.
                heatMap = googleMap;
                setOverlay();
                fetchSurgePlaceList();

            }
        });
    }

    /********
     * Function to setup the heatmap overlay
     *********************/
    private void setOverlay() {

        if (heatMap != null)
            heatMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void fetchSurgePlaceList() {
        getAttachedActivity().fetchSurgePlaceList(this);
    }

    /**
     * Lat and lng arrive as strings and are parsed with Double.parseDouble, which throws on null
     * or non-numeric text and aborts the batch before any circle is drawn. A null or empty list
     * skips the circles and only places the current-position marker.
     */
    public void onFetchedSurgePlaceList(List<KoiSurgeAreas.DriverData> driverDatas) {

        Log.d("APP", "KOI MAP onFetchedSurgePlaceList " + driverDatas);
        if (driverDatas != null && driverDatas.size() > 0) {
            List<KoiHeatCircleData> koiHeatCircleDatas = new ArrayList<>();
            for (int i = 0; i < driverDatas.size(); i++) {
                KoiHeatCircleData koiHeatCircleData = new KoiHeatCircleData();
                koiHeatCircleData.setLatLng(new LatLng(Double.parseDouble(driverDatas.get(i)
                        .getLat()), Double.parseDouble(driverDatas.get(i).getLng())));
                koiHeatCircleData.setRadius(driverDatas.get(i).getRadius());
                koiHeatCircleData.setSurgeMultiplier(driverDatas.get(i).getXxx());
                koiHeatCircleDatas.add(koiHeatCircleData);
            }
            showHeatCircles(koiHeatCircleDatas);
        } else {

            setUpCurrentLocationMarker();
        }
    }

    private void showHeatCircles(List<KoiHeatCircleData> koiHeatCircleDatas) {

        for (KoiHeatCircleData koiHeatCircleData : koiHeatCircleDatas) {
            showHeatCircle(koiHeatCircleData);
        }
        setUpCurrentLocationMarker();
    }

    /**
     * Uses the location currently held by the shared KoiLocationManager; when it has none, the
     * camera stays where it is and no marker is added. Zoom level 10 is roughly city scale.
     */
    private void setUpCurrentLocationMarker() {
        Location currentLocation =
                KoiLocationManager.getSharedLocationManager(getActivity()).getCurrentLocation();
        if (currentLocation != null) {
            CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                            currentLocation.getLongitude()),
                            10.0f);

            heatMap.animateCamera(center);

            // Each call adds another marker; nothing in this class removes earlier ones.
            heatMap.addMarker(new MarkerOptions().position(
                            new LatLng(currentLocation.getLatitude(),
                                    currentLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.my_current_position_marker)));
        }
    }

    /**
     * Draws one circle with a red 1px outline and the heat_map_circle_blue fill, plus a marker
     * titled with the multiplier text followed by the info_window_surge string; for example, a
     * radius of 2 becomes a 2000 m circle.
     */
    private void showHeatCircle(KoiHeatCircleData koiHeatCircleData) {
        // Radius is given in kilometres, the map expects metres
        heatMap.addCircle(new CircleOptions().center(koiHeatCircleData.getLatLng())
                .radius(koiHeatCircleData.getRadius() * 1000.0)
                .strokeColor(Color.RED)
                .strokeWidth(1.0f)
                .fillColor(getResources().getColor(R.color.heat_map_circle_blue)));
        heatMapMarker = heatMap.addMarker(new MarkerOptions().position(koiHeatCircleData.getLatLng())
                .title(koiHeatCircleData.getSurgeMultiplier() + getResources().getString(R.string.info_window_surge))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.traveller_location)));

        // Opened right away; the map keeps only one info window open at a time, so after a batch
        // only the last circle's marker still shows its window.
        heatMapMarker.showInfoWindow();
        // Reinstalled on every call, replacing the previous adapter; it applies to all markers on
        // the map.
        heatMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and asks getInfoContents for the
                // inner content only.
                return null;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getInfoContents(Marker marker) {

                View infoPopup = null;

                // Untitled markers get null here, which leaves the map's default contents.
                if (marker.getTitle() != null) {
                    infoPopup = getActivity().getLayoutInflater().inflate(R.layout.heatmap_surge_info, null);
                    TextView textMarker = (TextView) infoPopup.findViewById(R.id.text_marker);
                    textMarker.setText(marker.getTitle());

                }
                return infoPopup;
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        heatMapView.onResume();
    }

    @Override
    public void onPause() {
        heatMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        // The MapView belongs to this view, so it is destroyed with the view rather than in
        // onDestroy.
        heatMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        heatMapView.onLowMemory();
    }

}
