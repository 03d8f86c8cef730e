/*
 * Records that a toll gate was passed: the gate, the point and the creation time in epoch
 * milliseconds. equals treats two trackers as the same pass when their gate ids match ignoring
 * case and their times are less than two minutes apart.
 */
package com.zalvivik.dubai.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("unused")
public class KoiTollGateTracker implements Serializable {
    private KoiTollGate tollGate;
    private double latitude;
    private double longitude;
    /**
     * Package-private so that KoiTollGateServerObject can format it.
     */
    long passedTime;

    public KoiTollGate getTollGate() {
        return tollGate;
    }

    public void setTollGate(KoiTollGate tollGate) {
        this.tollGate = tollGate;
    }

    public KoiTollGateTracker(LatLng latLng, String id) {
        this.tollGate = new KoiTollGate(id);
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        passedTime = new Date().getTime();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if(o != null){
            if(o instanceof KoiTollGateTracker){
                KoiTollGateTracker ttracker = (KoiTollGateTracker)o;
                boolean isIdSame = tollGate.id.equalsIgnoreCase(ttracker.tollGate.id);
                if(isIdSame){
                    // The window is 120,000 ms; e.g. passes at 10:00:00 and 10:01:30 match, while
                    // 10:00:00 and 10:02:00 do not.
                    if(Math.abs(passedTime - ttracker.passedTime) < 1000*60*2){
                        equals = true;
                    }
                }
            }
        }
        return equals;
    }
}
