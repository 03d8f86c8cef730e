// Stand-in for a legacy GeoFire query: follows the keys under a Firebase ref and reports those within a radius (km).
package com.firebase.geofire;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {

    private static final double EARTH_RADIUS_M = 6371008.8;

    private final Firebase mRef;
    private GeoLocation mCenter;
    private final double mRadius;
    private final List<GeoQueryEventListener> mListeners = new ArrayList<>();
    private final Map<String, GeoLocation> mLocations = new HashMap<>();
    private final Map<String, GeoLocation> mInside = new HashMap<>();
    private ChildEventListener mChildListener;
    private boolean mReady;

    GeoQuery(Firebase ref, GeoLocation center, double radius) {
        mRef = ref;
        mCenter = center;
        mRadius = radius;
    }

    public void setCenter(GeoLocation center) {
        mCenter = center;
        for (String key : mLocations.keySet()) {
            update(key);
        }
    }

    /**
     * Adding the same listener twice registers it twice here and doubles its events, unlike
     * GeoFire, which throws IllegalArgumentException.
     */
    public void addGeoQueryEventListener(GeoQueryEventListener listener) {
        mListeners.add(listener);
        if (mChildListener == null) {
            attach();
        } else if (mReady) {
            for (Map.Entry<String, GeoLocation> entry : mInside.entrySet()) {
                listener.onKeyEntered(entry.getKey(), entry.getValue());
            }
            listener.onGeoQueryReady();
        }
    }

    public void removeAllListeners() {
        if (mChildListener != null) {
            mRef.removeEventListener(mChildListener);
            mChildListener = null;
        }
        mListeners.clear();
        mLocations.clear();
        mInside.clear();
        mReady = false;
    }

    private void attach() {
        final ChildEventListener childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                onChildChanged(snapshot, previousChildName);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                Object lat = snapshot.child("l/0").getValue(), lng = snapshot.child("l/1").getValue();
                if (lat instanceof Number && lng instanceof Number) {
                    mLocations.put(snapshot.getKey(), new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue()));
                } else {
                    mLocations.remove(snapshot.getKey());
                }
                update(snapshot.getKey());
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                mLocations.remove(snapshot.getKey());
                update(snapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(FirebaseError error) {
                for (GeoQueryEventListener listener : mListeners) {
                    listener.onGeoQueryError(error);
                }
            }
        };
        mChildListener = childListener;
        mRef.addChildEventListener(childListener);
        // The client answers .info/connected itself, after the child events queued before it: the initial data is in.
        mRef.getRoot().child(".info/connected").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (childListener == mChildListener) {
                    mReady = true;
                    for (GeoQueryEventListener listener : mListeners) {
                        listener.onGeoQueryReady();
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
    }

    private void update(String key) {
        GeoLocation location = mLocations.get(key);
        GeoLocation previous = mInside.get(key);
        boolean inside = location != null && distance(location, mCenter) <= mRadius * 1000;
        if (inside) {
            mInside.put(key, location);
        } else {
            mInside.remove(key);
        }
        for (GeoQueryEventListener listener : mListeners) {
            if (inside && previous == null) {
                listener.onKeyEntered(key, location);
            } else if (inside && (previous.latitude != location.latitude || previous.longitude != location.longitude)) {
                listener.onKeyMoved(key, location);
            } else if (!inside && previous != null) {
                listener.onKeyExited(key);
            }
        }
    }

    /** Haversine great-circle distance in metres. */
    private static double distance(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }
}
