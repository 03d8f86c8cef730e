/*
 * Keeps the logged-in driver's position in a Firebase tree and reports remote changes back through
 * one registered listener. A lazily created singleton holds a root reference plus two GeoFire
 * indexes, one for drivers and one for toll gates. updateLocation writes the coordinates under
 * drivers/<id>/l, can stamp a corrected time, refreshes or removes the driver's GeoFire entries,
 * and recenters a small toll-gate query whose entries become onTollGateEntered calls. Value
 * listeners on the driver's status and request id, and on a request's status, turn stored numbers
 * into ints before calling the listener, so setListener must be called before any callback can
 * reach the app.
 */
package com.zalvivik.dubai.managers;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.maps.model.LatLng;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.utils.KoiUtil;

public class KoiFireBaseManager {

    /**
     * The root can be overridden through the koi.firebase.url system property, which is read once
     * when the class loads.
     */
    private static final String FIRE_BASE_URL = System.getProperty("koi.firebase.url", "https://fleet-tracker.example/");

    private static final String CHILD_NAME_DRIVERS = "drivers";
    private static final String CHILD_NAME_REQUESTS = "requests";
    private static final String CHILD_NAME_STATUS = "status";
    /**
     * The slash makes child() address a nested node, so listeners attach to
     * drivers/<id>/request/id.
     */
    private static final String CHILD_NAME_REQUEST_ID = "request/id";
    
    private Firebase mFireBaseRef;

    private static KoiFireBaseManager sSharedInstance;

    private GeoFire mGeoFire;

    private GeoFire mTollGateGeoFire;
    
    /**
     * Only one listener is held at a time, and every callback checks it for null before use.
     */
    private KoiFireBaseListener mListener;
    private ValueEventListener mStatusValueChangedListener;
    private ValueEventListener mRequestIdValueChangeListener;
    private ValueEventListener mRequestStatusValueChangeListener;

    /**
     * Created by the first addGeoLocationQuery call and only recentered after that, so the manager
     * keeps a single toll-gate query.
     */
    private GeoQuery mTollGateGeoQuery;

    public interface KoiFireBaseListener {
        void onStatusChanged(int status);
        void onRequestIdChanged(int requestId);
        void onRequestStatusChanged(int status);
        void onTollGateEntered(String name, LatLng latlng);

    }

    /**
     * Synchronized so concurrent first calls cannot build two instances with separate Firebase
     * references.
     */
    public static synchronized KoiFireBaseManager getSharedFireBaseManager() {
        if (sSharedInstance == null) {
            sSharedInstance = new KoiFireBaseManager();
        }
        return sSharedInstance;
    }

    private KoiFireBaseManager() {
        mFireBaseRef = new Firebase(FIRE_BASE_URL);
        // Driver positions and toll gates are indexed under separate children, _geofire and
        // _tollGates, so a toll-gate query never returns drivers.
        mGeoFire = new GeoFire(mFireBaseRef.child("_geofire"));
        mTollGateGeoFire = new GeoFire(mFireBaseRef.child("_tollGates"));
    }
    
    /**
     * Returns silently with no logged-in driver or a null position. Latitude and longitude are
     * written as two separate setValue calls, so a reader can briefly see a new latitude paired
     * with the old longitude.
     */
    public void updateLocation(LatLng latlng, boolean updateGeofire) {
        
        if (KoiApplication.getLoggedInDriver() == null || latlng == null) {
            return;
        }
            
        Firebase lRef;

        // getDriverChild fails when the driver is gone, and each failed lookup abandons the rest
        // of the update.
        try {
            lRef = getDriverChild().child("l").child("0");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        lRef.setValue(latlng.latitude);
        
        try {
            lRef = getDriverChild().child("l").child("1");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        lRef.setValue(latlng.longitude);
       
        // Checked again because the logged-in driver can change while the coordinates are being
        // written.
        if (KoiApplication.getLoggedInDriver() != null) {
            if (updateGeofire) {
                try {
                    lRef = getDriverChild().child("last_updated_time");
                } catch (Exception e) {
                    return;
                }

                // Seconds since the epoch, shifted by the stored difference: at 1,000,000 s with a
                // difference of 30, the stored value is 999,970.
                long time = System.currentTimeMillis() / 1000;
                long fixedTime = time - KoiApplication.getTimeDifference();
                lRef.setValue(fixedTime);
            }

            // A false flag takes the driver out of the GeoFire index, but the toll-gate query is
            // recentered either way.
            if (updateGeofire) {
                updateGeoFireLocation(latlng);
            } else {
                removeGeoLocation();
            }
            addGeoLocationQuery(latlng);
        }
    }


    /**
     * latlng must be non-null. The radius is 0.02 km (20 m) because GeoFire measures query radii
     * in kilometres.
     */
    public void addGeoLocationQuery(LatLng latlng) {
        if (mTollGateGeoQuery == null) {
            mTollGateGeoQuery = mTollGateGeoFire.queryAtLocation(new GeoLocation(latlng.latitude, latlng.longitude), 0.02d);
        } else {
            mTollGateGeoQuery.setCenter(new GeoLocation(latlng.latitude, latlng.longitude));
        }

        // Clearing listeners first stops repeated calls from stacking handlers, which would
        // otherwise fire onTollGateEntered once per handler.
        mTollGateGeoQuery.removeAllListeners();

        mTollGateGeoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation geoLocation) {

                KoiUtil.log("gqqqentered", geoLocation.latitude + "" + key);

                if (mListener != null) {
                    // The key is passed on as the gate's name. For gates stored by addTollGates it
                    // has the form id:name:area.
                    mListener.onTollGateEntered(key, new LatLng(geoLocation.latitude, geoLocation.longitude));
                }
            }

            @Override
            public void onKeyExited(String key) {
                KoiUtil.log("gqqqentered", "" + key);
            }

            @Override
            public void onKeyMoved(String key, GeoLocation geoLocation) {

            }

            @Override
            public void onGeoQueryReady() {
                 KoiUtil.log("gqqqs", "gqqqs");
            }

            @Override
            public void onGeoQueryError(FirebaseError firebaseError) {
                KoiUtil.log("gqqqf", "gqqqf");
            }
        });
    }

    /**
     * The key packs three values: id 7, name Gate and area 3 give 7:Gate:3. A null position stores
     * nothing.
     */
    public void addTollGates(LatLng latLong, int id, String name, int area) {
        if (latLong != null) {
            mTollGateGeoFire.setLocation(id + ":" + name + ":" + area, new GeoLocation(latLong.latitude, latLong.longitude));
        }
    }

    /**
     * Keys have the form driver<type string>:<id>. For koi type 2, a second entry under the
     * current-type string is set when the current type is 1 and removed otherwise. The main entry
     * is set in every case.
     */
    private void updateGeoFireLocation(LatLng latlng) {
        if (KoiApplication.getLoggedInDriver().getKoiTypeId() == 2) {
            if (KoiApplication.getLoggedInDriver().getCurrentType() == 1) {
                mGeoFire.setLocation("driver" + KoiApplication.getLoggedInDriver().getDriverCurrentTypeString() + ":" + KoiApplication.getLoggedInDriver().getId(), new GeoLocation(latlng.latitude, latlng.longitude));
            } else {
                mGeoFire.removeLocation("driver" + KoiApplication.getLoggedInDriver().getDriverCurrentTypeString() + ":" + KoiApplication.getLoggedInDriver().getId());

            }
        }
        mGeoFire.setLocation("driver" + KoiApplication.getLoggedInDriver().getDriverTypeString() + ":" + KoiApplication.getLoggedInDriver().getId(), new GeoLocation(latlng.latitude, latlng.longitude));
    }



    /**
     * Exceptions are swallowed, so a call made with no logged-in driver does nothing.
     */
    private void removeGeoLocation() {
        try {
            mGeoFire.removeLocation("driver" + KoiApplication.getLoggedInDriver().getDriverTypeString() + ":" + KoiApplication.getLoggedInDriver().getId());
            if (KoiApplication.getLoggedInDriver().getKoiTypeId() == 2 && KoiApplication.getLoggedInDriver().getCurrentType() == 1) {
                mGeoFire.removeLocation("driver" + KoiApplication.getLoggedInDriver().getDriverCurrentTypeString() + ":" + KoiApplication.getLoggedInDriver().getId());
            }
        } catch (Exception e) {}

    }

    /**
     * Resolves drivers/<id> for the logged-in driver and throws when there is none.
     */
    private Firebase getDriverChild() throws Exception {
        return mFireBaseRef.child(CHILD_NAME_DRIVERS).child(KoiApplication.getLoggedInDriver().getId() + "");
    }

    private Firebase getRequestChild(int requestId) {
        return mFireBaseRef.child(CHILD_NAME_REQUESTS).child(requestId + "");
    }

    private void addStatusChangedListener() {
        // This also drops the request-id listener, so calling addValueChangeListeners after
        // addRequestIdChangeChangedListener cancels it.
        removeAllValueChangeListeners();
       
        mStatusValueChangedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (mListener != null) {
                    if (snapshot != null && snapshot.getValue() != null) {
                        try {
                            // Firebase returns whole numbers as Long. Any other type fails the
                            // cast and the change is ignored.
                            mListener.onStatusChanged((int) (long) snapshot.getValue());
                        } catch (ClassCastException e) {
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        try {
            getDriverChild().child(CHILD_NAME_STATUS).addValueEventListener(mStatusValueChangedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until a listener has been created, and removes it from the current driver's
     * status path.
     */
    private void removeStatusChangedListener() {
        if (mStatusValueChangedListener != null) {
            try {
                getDriverChild().child(CHILD_NAME_STATUS).removeEventListener(mStatusValueChangedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens on drivers/<id>/request/id, in place of any earlier listener. Numbers arrive as
     * Long, a String value is parsed as a fallback, and anything else is dropped silently.
     */
    public void addRequestIdChangeChangedListener() {
        removeRequestIdChangedListener();
        mRequestIdValueChangeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (mListener != null) {
                    if (snapshot != null && snapshot.getValue() != null) {
                        try {
                            mListener.onRequestIdChanged((int) (long) snapshot.getValue());
                        } catch (ClassCastException e) {
                            // The id may also be stored as a string
                            try {
                                int requestId = Integer.parseInt((String) snapshot.getValue());
                                mListener.onRequestIdChanged(requestId);
                                KoiUtil.log("", e.toString());
                            } catch (Exception ex) {}
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        try {
            getDriverChild().child(CHILD_NAME_REQUEST_ID).addValueEventListener(mRequestIdValueChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeRequestIdChangedListener() {
        if (mRequestIdValueChangeListener != null) {
            try {
                getDriverChild().child(CHILD_NAME_REQUEST_ID).removeEventListener(mRequestIdValueChangeListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The field keeps only the most recently added listener, and it is attached at
     * requests/<id>/status.
     */
    public void addRequestStatusValueChangeListener(int id) {
        mRequestStatusValueChangeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (mListener != null) {
                    if (snapshot != null && snapshot.getValue() != null) {
                        try {
                            mListener.onRequestStatusChanged((int) (long) snapshot.getValue());
                        } catch (ClassCastException e) {
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };

        getRequestChild(id).child(CHILD_NAME_STATUS).addValueEventListener(mRequestStatusValueChangeListener);
    }

    /**
     * The id must match the one passed when the listener was added, because removal works only on
     * that path.
     */
    public void removeRequestStatusValueChangeListener(int id) {
        if (mRequestStatusValueChangeListener != null) {
            getRequestChild(id).child(CHILD_NAME_STATUS).removeEventListener(mRequestStatusValueChangeListener);
        }
    }

    /**
     * Clears the driver-status and request-id listeners but leaves the request-status one in
     * place.
     */
    public void removeAllValueChangeListeners() {
        removeStatusChangedListener();
        removeRequestIdChangedListener();
    }

    /**
     * Attaches only the status listener. The request-id listener needs its own call made after
     * this one.
     */
    public void addValueChangeListeners() {
        addStatusChangedListener();
    }

    public KoiFireBaseListener getListener() {
        return mListener;
    }

    public void setListener(KoiFireBaseListener mListener) {
        this.mListener = mListener;
    }

    public GeoFire getmGeoFire() {
        return mGeoFire;
    }

    /**
     * Replaces the driver index used by every later position update and removal.
     */
    public void setmGeoFire(GeoFire mGeoFire) {
        this.mGeoFire = mGeoFire;
    }
}
