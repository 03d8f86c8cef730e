/*
 * Looks up an address for a map coordinate on a background thread and hands it to a listener on
 * the UI thread. doInBackground asks the platform Geocoder for at most one result for the first
 * LatLng passed to execute. onPostExecute delivers that result, or null when nothing matched or
 * the lookup failed, unless the task was cancelled.
 */
package com.zalvivik.dubai.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class KoiReverseGeoCodingTask extends AsyncTask<LatLng, Void, Address> {

    private KoiReverseGeoCodingListener mListener;
    private Context mContext;

    public KoiReverseGeoCodingTask(Context context, KoiReverseGeoCodingListener listener) {
        mContext = context;
        mListener = listener;
    }

    public interface KoiReverseGeoCodingListener {
        public void onAddressReceived(Address address);
    }

    @Override
    protected Address doInBackground(LatLng... params) {
        // A cancel before the work starts skips the lookup entirely.
        if (isCancelled()) {
            return null;
        }
        try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(mContext, Locale.getDefault());

            LatLng latLng = params[0];
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1); // 1 is the maximum number of results

            // The first match is returned only when a geocoder backend is reported present;
            // otherwise the method falls through to null.
            if(Geocoder.isPresent()) {
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            }
        }
        catch (IOException e) {
            // A network or I/O failure is printed, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Address address) {
        if (isCancelled()) {
            return;
        } else if (mListener != null) {
            mListener.onAddressReceived(address);
        }
    }
}
