/*
 * Lets the driver cancel a trip by choosing one of two reasons and submitting. On submit, the
 * checked radio button is mapped to a reason string and passed to the activity's
 * onSubmitCancellation. The close and do-not-cancel buttons both dismiss the screen through
 * onContactClientClosed.
 */
package com.zalvivik.dubai.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.utils.KoiUtil;
import com.zalvivik.dubai.views.KoiRadioButton;

public class KoiCancelTripFragment extends KoiBaseFragment implements View.OnClickListener {

	/**
	 * These strings are the reason values handed to onSubmitCancellation.
	 */
	public static final String CANCEL_REASON_EMERGENCY = "emergency";
	public static final String CANCEL_REASON_SHOW_UP = "show_up";

	private RadioGroup mReasonRadioGroup;

	private KoiRadioButton mCustomerDidNotShowUpButton;
	private KoiRadioButton mEmergencyButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_cancel_trip, container, false);

		mReasonRadioGroup = (RadioGroup) mView.findViewById(R.id.rg_cancel_reason);

		mCustomerDidNotShowUpButton = (KoiRadioButton) mView.findViewById(R.id.btn_customer_did_not_show_up);
		mCustomerDidNotShowUpButton.setOnClickListener(this);

		mEmergencyButton = (KoiRadioButton) mView.findViewById(R.id.btn_emergency);
		mEmergencyButton.setOnClickListener(this);

		mView.findViewById(R.id.btn_do_not_cancel).setOnClickListener(this);
		mView.findViewById(R.id.btn_submit_cancellation).setOnClickListener(this);
		mView.findViewById(R.id.btn_close_cancel_trip).setOnClickListener(this);

		return mView;
	}

	/**
	 * Only the visual selected state is set here; cancel() reads the RadioGroup's checked id, not
	 * these flags.
	 */
	private void toggleCustomerDidNotShowUpButtonState() {
		mCustomerDidNotShowUpButton.setSelected(true);
		mEmergencyButton.setSelected(false);
	}

	private void toggleEmergencyButtonState() {
		mEmergencyButton.setSelected(true);
		mCustomerDidNotShowUpButton.setSelected(false);
	}

	private void cancel() {
		// If no reason is checked, a toast asks for one and nothing is submitted.
		if (mReasonRadioGroup.getCheckedRadioButtonId() != View.NO_ID) {
			String reason;
			if (mReasonRadioGroup.getCheckedRadioButtonId() == R.id.btn_emergency) {
				reason = CANCEL_REASON_EMERGENCY;
			} else {
				// Any checked id other than btn_emergency is sent as the show-up reason.
				reason = CANCEL_REASON_SHOW_UP;
			}
			getAttachedActivity().onSubmitCancellation(reason);
		} else {
			KoiUtil.showToastOnTop(getActivity(), getString(R.string.toast_select_any_reason_for_delay));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The close and do-not-cancel buttons share the same dismiss callback.
			case R.id.btn_close_cancel_trip:
				getAttachedActivity().onContactClientClosed();
				break;
			case R.id.btn_customer_did_not_show_up:
				toggleCustomerDidNotShowUpButtonState();
				break;
			case R.id.btn_emergency:
				toggleEmergencyButtonState();
				break;
			case R.id.btn_submit_cancellation:
				cancel();
				break;
			case R.id.btn_do_not_cancel:
				getAttachedActivity().onContactClientClosed();
				break;
		}
	}

}
