// Stand-in for Google Play services' MapView: a view holding a plain in-memory map, no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap mMap = new GoogleMap();
    private boolean mDestroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mMap.deliverTo(map -> {
            if (!mDestroyed) {
                callback.onMapReady(map);
            }
        });
    }

    // No tiles to load or release; a destroyed view delivers no pending map.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mDestroyed = true;
    }

    public void onLowMemory() {
    }
}
