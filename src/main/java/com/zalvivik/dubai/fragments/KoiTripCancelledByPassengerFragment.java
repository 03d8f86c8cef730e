/*
 * Shows a screen saying the passenger cancelled the trip, with a button that leaves it by calling
 * the activity's back handling. When the terminated flag is set, the text is replaced by a message
 * saying the trip was terminated from the CMS.
 */
package com.zalvivik.dubai.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvivik.dubai.R;

public class KoiTripCancelledByPassengerFragment extends KoiBaseFragment {

    /**
     * Read only in onCreateView, so setTerminatedFromCMS must be called before the view is created
     * to take effect.
     */
    private boolean mTerminatedFromCMS;
    TextView mCancelledTv;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_trip_cancelled, container, false);
        mView.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAttachedActivity().onBackPressed();
            }
        });
        mCancelledTv = (TextView)mView.findViewById(R.id.tv_placeholder_passenger_cancelled_trip);
        if(mTerminatedFromCMS){
            mCancelledTv.setText(getResources().getString(R.string.trip_terminated_from_cms));
        }
        return mView;
    }

    public boolean isTerminatedFromCMS() {
        return mTerminatedFromCMS;
    }

    public void setTerminatedFromCMS(boolean terminatedFromCMS) {
        this.mTerminatedFromCMS = terminatedFromCMS;
    }
}
