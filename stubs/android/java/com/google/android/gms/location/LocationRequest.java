// Stand-in for Google Play services' LocationRequest: the rates and distance handed on to the LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    // Priorities have the values of android.location.LocationRequest's QUALITY_* (102: balanced power).
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000;
    long mFastestInterval = 600000;
    int mPriority = 102;
    float mSmallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }
}
