// Stand-in for GeoFire's query listener: keys entering, leaving or moving inside a query's circle.
package com.firebase.geofire;

import com.firebase.client.FirebaseError;

public interface GeoQueryEventListener {

    void onKeyEntered(String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(String key, GeoLocation location);

    void onGeoQueryReady();

    void onGeoQueryError(FirebaseError error);
}
