// Stand-in for Google Play services' Marker: a marker kept in a plain in-memory map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;
    private final String mTitle;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mTitle = options.getTitle();
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }

    // A map shows one info window at a time.
    public void showInfoWindow() {
        for (Marker marker : mMapMarkers) {
            marker.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }
}
