/*
 * Called by Firebase when the instance-ID token changes; fetches the current token and logs only
 * whether one came back, without storing or sending it.
 */
package com.zalvivik.dubai.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    String regid;
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token itself is not written to the log
        Log.d("FCM TOKEN: ", refreshedToken != null ? "received" : "null");
    }


}
