package com.zalvivik.dubai.models;

import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("unused")
public class KoiHeatCircleData {

    private LatLng latLng;
    private Double radius;
    private Double xxx;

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

    public Double getXxx() {
        return xxx;
    }

    public void setXxx(Double xxx) {
        this.xxx = xxx;
    }
}
