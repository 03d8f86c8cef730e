/*
 * Shows a map with a circle and a labelled marker for each surge area and keeps it centred on the
 * current location. onCreateView creates the MapView and asks for the map asynchronously. Once the
 * map is ready, the map type and a camera listener are set and the attached activity is asked for
 * the surge list, which comes back through onFetchedSurgePlaceList. After the areas are drawn, the
 * camera moves to the current location at mZoomLevel, and onLocationUpdateReceived repeats that on
 * each update. The MapView's lifecycle calls are forwarded from the fragment's own.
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.managers.KoiLocationManager;
import com.zalvivik.dubai.models.KoiHeatCircleData;
import com.zalvivik.dubai.models.KoiSurgeAreas;
import com.zalvivik.dubai.utils.KoiUtil;

import java.util.ArrayList;
import java.util.List;

public class KoiWaitingForRequestFragment extends KoiBaseFragment {

	MapView heatMapView;
	GoogleMap heatMap;
	private Marker currentLocationMarker;
	private Marker heatMapMarker;
	/**
	 * This is the zoom used when centring. The camera listener keeps it equal to the map's latest
	 * zoom, so recentring keeps a zoom the user picked, while the first centring uses 10.
	 */
	private float mZoomLevel = 10.0f;
	private boolean isZooming = false;
	private static final int CIRCLE_RADIUS_KM = 1000;
	private Location location;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_heat_map, container, false);
		heatMapView = (MapView)mView.findViewById(R.id.id_heatmap);
		// The MapView must receive the fragment's lifecycle calls (create, resume, pause, destroy
		// with this view, low memory), or the map does not render or release its resources.
		heatMapView.onCreate(savedInstanceState);
		initMap();
		Log.d("APP", "V2 WAITING FOR REQUEST FRAGMENT");
		return mView;
	}
	
	private void initMap() {
		try {
			// An initialisation failure is only printed, and the map is still requested.
			MapsInitializer.initialize(getActivity());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		heatMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// heatMap stays null until this callback runs, which is why the drawing methods
				// check it.
				heatMap = googleMap;
				setOverlay();
				setMapListeners();
				fetchSurgePlaceList();
			}
		});
	}
	private void setOverlay(){
		if (heatMap != null) {
			heatMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}
	private void setMapListeners() {
		heatMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				try {
					if (mZoomLevel != position.zoom) {
						mZoomLevel = position.zoom;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void fetchSurgePlaceList() {
		// The fragment passes itself so the list can be delivered back to onFetchedSurgePlaceList.
		getAttachedActivity().fetchSurgePlaceListForWaiting(this);
	}

	public void onFetchedSurgePlaceList(List<KoiSurgeAreas.DriverData> driverDatas) {
		if (driverDatas != null && driverDatas.size() > 0) {
			List<KoiHeatCircleData> koiHeatCircleDatas = new ArrayList<>();
			for (int i = 0; i < driverDatas.size(); i++) {
				KoiHeatCircleData koiHeatCircleData = new KoiHeatCircleData();
				// Coordinates arrive as strings. One that is not a number makes parseDouble throw,
				// and then no area in the list is drawn.
				koiHeatCircleData.setLatLng(new LatLng(Double.parseDouble(driverDatas.get(i).getLat()), Double.parseDouble(driverDatas.get(i).getLng())));
				koiHeatCircleData.setRadius(driverDatas.get(i).getRadius());
				koiHeatCircleData.setSurgeMultiplier(driverDatas.get(i).getXxx());
				koiHeatCircleDatas.add(koiHeatCircleData);
			}
			showHeatCircles(koiHeatCircleDatas);
		}else if(heatMap!=null){
			setUpCurrentLocationMarker();
		}
	}


	private void showHeatCircles(List<KoiHeatCircleData> koiHeatCircleDatas) {
		for (KoiHeatCircleData koiHeatCircleData : koiHeatCircleDatas) {
			showHeatCircle(koiHeatCircleData);
		}
		if (heatMap !=null){
			setUpCurrentLocationMarker();
		}
	}
	private void setUpCurrentLocationMarker() {
		if (heatMap!=null) {
			// A null location leaves both the camera and the marker unchanged.
			Location location = KoiLocationManager.getSharedLocationManager(getActivity()).getCurrentLocation();
			if (location != null) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), mZoomLevel);
				heatMap.animateCamera(cameraUpdate);
				// The marker is added once and then moved with KoiUtil.animateMarkerTo, so
				// repeated updates do not stack markers.
				if (currentLocationMarker == null) {
					currentLocationMarker = heatMap.addMarker(new MarkerOptions()
							.position(new LatLng(location.getLatitude(), location.getLongitude()))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_current_position_marker)));
				} else {
					KoiUtil.animateMarkerTo(currentLocationMarker, location.getLatitude(), location.getLongitude());
				}
			}
		}
	}

	/**
	 * Example: a radius of 2 gives a circle of 2000 metres. The marker title is the multiplier
	 * followed by the surge label text.
	 */
	private void showHeatCircle(KoiHeatCircleData koiHeatCircleData) {
		if (heatMap!=null) {
			// Radius is given in kilometres, the map expects metres
			heatMap.addCircle(new CircleOptions()
					.center(koiHeatCircleData.getLatLng())
					.radius(koiHeatCircleData.getRadius() * 1000.0)
					.strokeColor(Color.RED)
					.strokeWidth(1.0f)
					.fillColor(getResources().getColor(R.color.heat_map_circle_blue)));
			heatMapMarker = heatMap.addMarker(new MarkerOptions().position(koiHeatCircleData.getLatLng())
							.title(koiHeatCircleData.getSurgeMultiplier() + getResources().getString(R.string.info_window_surge))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.traveller_location)));
			// The map shows one info window at a time, so after several areas only the last
			// marker's window stays open.
			heatMapMarker.showInfoWindow();
			// The adapter is replaced on every call with an identical one. A null from
			// getInfoWindow keeps the default frame and fills it from getInfoContents, which
			// returns null for an untitled marker so the default contents are used.
			heatMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@SuppressLint("InflateParams")
				@Override
				public View getInfoContents(Marker marker) {
					View infoPopup = null;
					if (marker.getTitle() != null) {
						infoPopup = getActivity().getLayoutInflater().inflate(R.layout.heatmap_surge_info, null);
						TextView textMarker = (TextView) infoPopup.findViewById(R.id.text_marker);
						textMarker.setText(marker.getTitle());
					}
					return infoPopup;
				}
			});
		}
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
		// A new MapView is created with each view in onCreateView, so it is destroyed with the
		// view and not with the fragment.
		heatMapView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		heatMapView.onLowMemory();
	}

	public void onLocationUpdateReceived(Location loc) {
		 // Does nothing until the map is ready. After that it recentres on, and moves the marker
		 // to, KoiLocationManager's current location.
		 setUpCurrentLocationMarker();
	}
}
