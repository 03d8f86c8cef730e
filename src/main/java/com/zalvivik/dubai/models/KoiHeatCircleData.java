/*
 * Carries a map coordinate, a radius and a surge multiplier through plain getters and setters.
 * Radius and multiplier are boxed Doubles, so each is null until set, and unboxing one then would
 * throw.
 */
package com.zalvivik.dubai.models;

import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("unused")
public class KoiHeatCircleData {

    private LatLng latLng;
    private Double radius;
    private Double surgeMultiplier;

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public Double getSurgeMultiplier() {
        return surgeMultiplier;
    }

    public void setSurgeMultiplier(Double surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }
}
