// Stand-in for Google Play services' CircleOptions: a circle kept in a plain in-memory map.
package com.google.android.gms.maps.model;

/**
 * No getters, unlike the real class, so nothing can read these values back.
 */
public final class CircleOptions {
    private LatLng mCenter;
    private double mRadius;
    private int mStrokeColor;
    private float mStrokeWidth;
    private int mFillColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double meters) {
        mRadius = meters;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
