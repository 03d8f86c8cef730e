// Stand-in for Google Play services' BitmapDescriptor: the drawable resource a marker or overlay shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
