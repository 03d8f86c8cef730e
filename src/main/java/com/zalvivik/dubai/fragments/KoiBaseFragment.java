/*
 * Serves as the parent of the app's fragments. It inflates a default layout, reports a screen name
 * to KoiTrackingManager once the view exists, and gives subclasses typed access to the hosting
 * KoiMainActivity. Subclasses keep their inflated root in mView.
 */
package com.zalvivik.dubai.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.managers.KoiTrackingManager;

public class KoiBaseFragment extends Fragment {

	/**
	 * Subclasses assign this in their onCreateView; it is set to null when the fragment detaches.
	 */
	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_koi_base, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        KoiTrackingManager.sendScreenName(getScreenName());
    }

    protected String getScreenName() {
        // By default this is the runtime subclass's simple name, for example
        // "KoiCancelTripFragment".
        return getClass().getSimpleName();
    }

    @Override
	public void onDetach() {
		super.onDetach();

		mView = null;
	}

	protected KoiMainActivity getAttachedActivity() {
		// The cast throws if the host is not a KoiMainActivity, and getActivity returns null once
		// the fragment is detached.
		return (KoiMainActivity) getActivity();
	}

}
