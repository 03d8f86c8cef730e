// Stand-in for Google Play services' MarkerOptions: what a new marker starts with.
package com.google.android.gms.maps.model;

/**
 * Only position, title and icon are kept; the real class also carries snippet, anchor and more.
 */
public final class MarkerOptions {
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
