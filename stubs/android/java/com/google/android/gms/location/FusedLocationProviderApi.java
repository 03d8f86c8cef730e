// Stand-in for Google Play services' fused location provider: hands on to the LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        mListeners.put(listener, forward);
        android.location.LocationRequest handedOn = new android.location.LocationRequest.Builder(request.mInterval)
                .setMinUpdateIntervalMillis(request.mFastestInterval)
                .setMinUpdateDistanceMeters(request.mSmallestDisplacement)
                .setQuality(request.mPriority)
                .build();
        // Only the GPS provider is asked, with callbacks posted on the main looper; the real fused
        // provider also draws on network sources.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, handedOn,
                new Handler(Looper.getMainLooper())::post, forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
