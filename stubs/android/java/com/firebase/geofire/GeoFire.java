// Stand-in for legacy GeoFire: keeps key locations under a Firebase ref as {"g": geohash, "l": [lat, lng]}.
package com.firebase.geofire;

import com.firebase.client.Firebase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final Firebase mRef;

    public GeoFire(Firebase ref) {
        mRef = ref;
    }

    public void setLocation(String key, GeoLocation location) {
        String geoHash = geoHash(location);
        Map<String, Object> value = new HashMap<>();
        value.put("g", geoHash);
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        mRef.child(key).setValue(value, geoHash);
    }

    public void removeLocation(String key) {
        mRef.child(key).removeValue();
    }

    /**
     * Unlike GeoFire, whose queries ask only for the geohash ranges covering the circle, this
     * query listens to every key under the ref and tests each one by distance.
     */
    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(mRef, center, radius);
    }

    /** Ten characters: each adds five bits, halving longitude and latitude ranges in turn. */
    private static String geoHash(GeoLocation location) {
        double[] lat = {-90, 90}, lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        for (int bit = 0, chunk = 0; hash.length() < 10; bit++) {
            double[] range = bit % 2 == 0 ? lng : lat;
            double value = bit % 2 == 0 ? location.longitude : location.latitude;
            double mid = (range[0] + range[1]) / 2;
            boolean upper = value > mid;
            range[upper ? 0 : 1] = mid;
            chunk = chunk << 1 | (upper ? 1 : 0);
            if (bit % 5 == 4) {
                hash.append(BASE32.charAt(chunk));
                chunk = 0;
            }
        }
        return hash.toString();
    }
}
