// Stand-in for Google Play services' GroundOverlayOptions: an image laid over a box of the map.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor mImage;
    private LatLngBounds mBounds;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
        return this;
    }
}
