/*
 * Shows the summary of a finished trip and collects the traveller's rating before the trip can be
 * closed. The trip arrives through setTrip and must be set before onCreateView, or the fare,
 * route, discount, surcharge and payment views keep their layout defaults. onViewCreated reports
 * the fare to KoiTrackingManager at most once per fragment instance. The finish button hands the
 * trip id and a whole-number rating to the attached activity.
 */
package com.zalvivik.dubai.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.managers.KoiTrackingManager;
import com.zalvivik.dubai.models.KoiAddress;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.utils.KoiUtil;
import com.zalvivik.dubai.utils.KoiViewUtil;

public class KoiTripSummaryFragment extends KoiBaseFragment implements View.OnClickListener {

	private Button mFinishButton;
	private TextView mPaymentTypeTv;
	private TextView mTripFareTv;
	private TextView mTripFromToTv;
	private TextView mDiscountTv;
	private TextView mSurchargeTv;
	RatingBar mTravellerRatingRb;

	private KoiTrip mTrip;
	/**
	 * This field belongs to the fragment rather than its view, so it survives view recreation and
	 * the revenue is not sent twice.
	 */
	private boolean mRevenueSent;

	/**
	 * Any rating below this, including the 0 the bar starts at, blocks finishing.
	 */
	private static final float sMinimumRating = 1.0f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_trip_summary, container, false);

		mFinishButton = (Button) mView.findViewById(R.id.btn_trip_finish);
		mFinishButton.setOnClickListener(this);

		mPaymentTypeTv = (TextView) mView.findViewById(R.id.tv_placeholder_cash_payment);
		mTripFareTv = (TextView) mView.findViewById(R.id.tv_trip_fare);
		mTripFromToTv = (TextView) mView.findViewById(R.id.tv_trip_from_to);
		mDiscountTv = (TextView) mView.findViewById(R.id.tv_trip_discount);
		mSurchargeTv = (TextView) mView.findViewById(R.id.tv_trip_surcharge);

		mTravellerRatingRb = (RatingBar) mView.findViewById(R.id.rb_traveller_rating);
		mTravellerRatingRb.setRating(0);
		mTravellerRatingRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			}
		});

		if (mTrip != null) {
			// The journey data's start address wins; the trip's own start address is used when
			// that one is missing or its combined address is blank.
			KoiAddress startAddress = mTrip.getJourneyData() != null ? mTrip.getJourneyData().getStartAddress() : null;
			if (startAddress == null || startAddress.getCombinedAddress() == null || startAddress.getCombinedAddress().trim().length() == 0) {
				startAddress = mTrip.getStartAddress();
			}
			KoiAddress endAddress = mTrip.getEndAddress();

			String fareUnit = getResources().getString(R.string.fare_unit_aed);
			String fareAmount = "";
			if (mTrip.getJourneyData() != null && mTrip.getJourneyData().getFare() != null && mTrip.getJourneyData().getFare().trim().length() > 0) {
				fareAmount = mTrip.getJourneyData().getFare();
			}
			// The single space between unit and amount is skipped by the colour spans below. With
			// a three-character unit and amount "25.50", fare has length 9, so the unit span is 0
			// to 3 and the amount span 4 to 9. With no fare, the amount span has zero length.
			String fare = fareUnit + " " + fareAmount;
			SpannableString spannable = new SpannableString(fare);
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_four)), 0, fareUnit.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_prime)), fareUnit.length() + 1, fare.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mTripFareTv.setText(spannable, TextView.BufferType.NORMAL);

			String fromPlaceHolder = getResources().getString(R.string.placeholder_from) + " ";
			String from = startAddress.getCombinedAddress();
			String toPlaceHolder = " " + getResources().getString(R.string.placeholder_to) + " ";
			String to = "";
			if (endAddress != null) {
				to = endAddress.getCombinedAddress();
			}
			// The start address is found with indexOf, so its first occurrence in the whole string
			// gets the bold and colour spans.
			String fromToAddress = fromPlaceHolder + from + toPlaceHolder + to;
			SpannableString ss = new SpannableString(fromToAddress);
			ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), fromToAddress.indexOf(from), fromToAddress.indexOf(from) + from.length(), 
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// The end-address spans are measured back from the end of the string, so an empty end
			// address gives zero-length spans.
			ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), fromToAddress.length() - to.length(), fromToAddress.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_ter)), 
					fromToAddress.indexOf(fromPlaceHolder) + fromPlaceHolder.length(), fromToAddress.indexOf(from) + from.length(), 
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_ter)), 
					fromToAddress.indexOf(toPlaceHolder) + toPlaceHolder.length(), 
					fromToAddress.length(), 
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			mTripFromToTv.setText(ss, TextView.BufferType.NORMAL);

			// A missing or blank discount clears the text and hides the view; otherwise the raw
			// string is shown. Surcharge below follows the same rule.
			if (mTrip.getJourneyData() != null && mTrip.getJourneyData().getDiscount() != null && mTrip.getJourneyData().getDiscount().trim().length() > 0) {
				mDiscountTv.setText(mTrip.getJourneyData().getDiscount());
			}
			else {
				mDiscountTv.setText("");
				KoiViewUtil.setViewVisible(mDiscountTv, false, true);
			}

			if (mTrip.getJourneyData() != null && mTrip.getJourneyData().getSurcharge() != null && mTrip.getJourneyData().getSurcharge().trim().length() > 0) {
				mSurchargeTv.setText(mTrip.getJourneyData().getSurcharge());
			}
			else {
				mSurchargeTv.setText("");
				KoiViewUtil.setViewVisible(mSurchargeTv, false, true);
			}

			mPaymentTypeTv.setText(mTrip.getPaymentType());
		}
		
		Log.d("APP", "V2 TRIP SUMMARY FRAGMENT");

		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// This runs every time the view is created; the trip is reported once.
		super.onViewCreated(view, savedInstanceState);
		// Only track the trip when a fare is present to report as revenue
		if (!mRevenueSent && mTrip != null && mTrip.getJourneyData() != null
				&& mTrip.getJourneyData().getFare() != null && mTrip.getJourneyData().getFare().trim().length() > 0) {
			// A fare that is not a plain number makes parseDouble throw NumberFormatException, and
			// mRevenueSent stays false; "25.50" becomes 25.5.
			double revenue = Double.parseDouble(mTrip.getJourneyData().getFare());
			// The journey id, as a string, keys both the transaction and its single item, and both
			// carry the same revenue.
			KoiTrackingManager.sendTransaction("" + mTrip.getJourneyData().getId(), revenue);
			KoiTrackingManager.sendItem("" + mTrip.getJourneyData().getId(), revenue);
			mRevenueSent = true;
		}
	}

	private void onFinishClicked() {

		// The rating can be fractional; 3.5 passes this check and is cut to 3 by the int cast.
		if (mTravellerRatingRb.getRating() < sMinimumRating) {
			KoiUtil.showToastOnTop(getAttachedActivity(), getResources().getString(R.string.alert_provide_rating));
		}
		else {
			getAttachedActivity().onTripFinishedClicked(mTrip.getId(), (int) mTravellerRatingRb.getRating());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_trip_finish:
			onFinishClicked();
			break;
		default:
			break;
		}
	}

	/**
	 * The trip is stored by reference and read when the view is built, when revenue is reported
	 * and on finish.
	 */
	public void setTrip(KoiTrip trip) {
		this.mTrip = trip;
	}
}
