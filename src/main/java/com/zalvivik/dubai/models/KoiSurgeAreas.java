package com.zalvivik.dubai.models;

import java.util.List;

/**
 * Gson model of the surge-areas response.
 */
public class KoiSurgeAreas {

    private List<DriverData> data;

    public List<DriverData> getData() {
        return data;
    }

    /**
     * One surge area: centre as text, radius in kilometres and the surge multiplier.
     */
    public static class DriverData {

        private String lat;
        private String lng;
        private Double radius;
        private Double xxx;

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }

        public Double getRadius() {
            return radius;
        }

        public Double getXxx() {
            return xxx;
        }
    }
}
