/*
 * Wraps a Google Play services client to deliver fused location fixes to one registered listener.
 * A singleton tied to a context builds the client and a high-accuracy request with a 3 s interval
 * and a 1 s fastest interval. connect() starts the client, and onConnected subscribes only when a
 * location permission is granted. Each fix goes to the listener with updateFireBase set to true,
 * and disconnect() stops the updates before closing the client.
 */
package com.zalvivik.dubai.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class KoiLocationManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    @SuppressWarnings("unused")
    private static final String TAG = "KoiLocationManager";

    /**
     * Passed to startResolutionForResult so the activity's result callback can match the
     * resolution attempt.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private static final int LOCATION_UPDATE_FASTEST_INTERVAL = 1000;
    private static final int LOCATION_UPDATE_INTERVAL = 3000;

    private static final float MIN_DISTANCE = 10;
    /**
     * Metres a device must move before a fix is delivered once updateSignificantLocation is in
     * effect.
     */
    private static final float SIGNIFICANT_DISTANCE = 100;

    private static KoiLocationManager sSharedLocationManager;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    public static final String PROXIMITY_ALERT_INTENT = "com.zalvivik.dubai.ProximityAlert";

    private Context mContext;

    private KoiLocationListener mListener;

    public interface KoiLocationListener {
        void onLocationUpdateReceived(Location location, boolean updateFireBase);
        void onLocationUpdateFailed();
    }

    /**
     * A new instance is built only when none exists or its context is null. Otherwise the argument
     * is ignored and the first context is kept.
     */
    public static synchronized KoiLocationManager getSharedLocationManager(Context context) {
        if (sSharedLocationManager == null || sSharedLocationManager.getContext() == null) {
            sSharedLocationManager = new KoiLocationManager(context);
        }
        return sSharedLocationManager;
    }

    private KoiLocationManager(Context context) {
        mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL)
                .setInterval(LOCATION_UPDATE_INTERVAL);
    }
    
    /**
     * Both setters change the same request object, which onConnected passes to the fused provider.
     * A displacement of 0 removes the 100 m threshold set by updateSignificantLocation.
     */
    public void updateEveryLocation () {
        mLocationRequest = mLocationRequest.setSmallestDisplacement(0);
        mLocationRequest = mLocationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
    }

    public void updateSignificantLocation () {
        mLocationRequest = mLocationRequest.setSmallestDisplacement(SIGNIFICANT_DISTANCE);
    }
    
    public void connect() {
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Updates are removed while the client is still connected, because removeLocationUpdates needs
     * a connected client.
     */
    public void disconnect() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }
    
    /**
     * Returns null when neither location permission is granted or the provider has no last fix.
     */
    public Location getCurrentLocation () {
        Location currentLocation = null;
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        return currentLocation;
    }

    /**
     * The result reflects only the GPS provider, and it is false when the lookup throws.
     */
    public static boolean isGpsEnabled(Context context) {

        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }

        try {
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {

        }
        return gps_enabled;

    }

    public Context getContext () {
        return mContext;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Either fine or coarse permission is enough. With neither, no updates are requested and
        // the listener receives nothing.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // startResolutionForResult needs an Activity, so mContext must be one whenever a
        // resolution is offered.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        (Activity) mContext,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        }
    }

    /**
     * Every fix is forwarded with the Firebase flag set to true, and fixes are dropped while no
     * listener is set.
     */
    private void handleNewLocation(Location location) {
        if (mListener != null) {
            mListener.onLocationUpdateReceived(location, true);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        handleNewLocation(location);
    }

    public KoiLocationListener getListener() {
        return mListener;
    }

    public void setListener(KoiLocationListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns a new Location under the GPS provider name with fixed coordinates, for use when no
     * real fix exists.
     */
    public static Location getDefaultLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.096327);
        location.setLongitude(55.158800);
        return location;
    }
}
