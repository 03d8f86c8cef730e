// Stand-in for Google Play services' Maps API: a plain in-memory map, no tiles.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<CircleOptions> mCircles = new ArrayList<>();
    private final List<GroundOverlayOptions> mGroundOverlays = new ArrayList<>();
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private OnCameraChangeListener mOnCameraChangeListener;
    private int[] mPadding = new int[4];

    GoogleMap() {
    }

    void deliverTo(OnMapReadyCallback callback) {
        mHandler.post(() -> callback.onMapReady(this));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Returns void, where the real map returns a Circle (and addGroundOverlay a GroundOverlay).
     */
    public void addCircle(CircleOptions options) {
        mCircles.add(options);
    }

    public void addGroundOverlay(GroundOverlayOptions options) {
        mGroundOverlays.add(options);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * The camera jumps to the target at once and the listener is called once, posted to the main
     * looper; the real map moves the camera gradually.
     */
    public void animateCamera(CameraUpdate update) {
        CameraPosition position = update.mPosition;
        mCameraPosition = position;
        mHandler.post(() -> {
            if (mOnCameraChangeListener != null) {
                mOnCameraChangeListener.onCameraChange(position);
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    // Nothing is drawn, so map type and info-window views change nothing here; the padding is kept.
    public void setMapType(int type) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding = new int[]{left, top, right, bottom};
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }
}
