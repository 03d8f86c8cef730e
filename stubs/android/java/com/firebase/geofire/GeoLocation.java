// Stand-in for GeoFire's location: a latitude and longitude in degrees.
package com.firebase.geofire;

public final class GeoLocation {

    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
