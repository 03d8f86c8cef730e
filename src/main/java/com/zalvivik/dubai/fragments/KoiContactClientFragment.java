/*
 * Shows the current trip's client details from the host activity: name, pickup, drop-off and, when
 * present, email and reference. Each detail line is built as "label value". The value gets bold
 * style and the helvetica_bold typeface, and the label gets the secondary text color. The buttons
 * call or text the traveller's mobile number, and the close and cancel buttons both dismiss
 * through onContactClientClosed.
 */
package com.zalvivik.dubai.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.utils.KoiCustomFont;
import com.zalvivik.dubai.utils.KoiCustomTypefaceSpan;
import com.zalvivik.dubai.utils.KoiUtil;

public class KoiContactClientFragment extends KoiBaseFragment implements View.OnClickListener {

	private TextView mClientName;
	private TextView mClientAddress;
	private TextView mClientAddressDropoff;
	private TextView mClientEmail;
	private TextView mClientReference;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_contact_client, container, false);

		mView.findViewById(R.id.btn_call).setOnClickListener(this);
		mView.findViewById(R.id.btn_sms).setOnClickListener(this);
		mView.findViewById(R.id.btn_close_contact_client).setOnClickListener(this);
		mView.findViewById(R.id.btn_cancel_contact_client).setOnClickListener(this);

		mClientName = (TextView) mView.findViewById(R.id.tv_client_name);
		mClientAddress = (TextView) mView.findViewById(R.id.tv_client_address);
		mClientAddressDropoff = (TextView) mView.findViewById(R.id.tv_client_address_dropoff);
		mClientEmail = (TextView) mView.findViewById(R.id.tv_client_email);
		mClientReference = (TextView) mView.findViewById(R.id.tv_client_reference);

		// The trip, its traveller and its start address must be non-null here. They are read once
		// when the view is created, so later changes to the trip do not refresh these texts.
		KoiTrip trip = getAttachedActivity().getTrip();

		mClientName.setText(trip.getTraveller().getFullName());


		String fromPlaceHolder = getResources().getString(R.string.placeholder_address_from);
		String from = trip.getStartAddress().getCombinedAddress();
		// For example, with label "From" and address "Main St", the text is "From Main St",
		// indexOf gives 5, the bold spans cover 5 to 12 and the color span covers 0 to 5.
		String fromToAddress = fromPlaceHolder + " " + from;
		SpannableString fromAddressSpannable = new SpannableString(fromToAddress);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from joining the span.
		fromAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), fromToAddress.indexOf(from), fromToAddress.indexOf(from) + from.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The custom typeface span is stacked on the bold StyleSpan over the same range, so the
		// value uses the bundled bold font.
		Typeface typeface = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());
		fromAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typeface), fromToAddress.indexOf(from), fromToAddress.indexOf(from) + from.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The color range ends where the value starts, so it covers the label and the separating
		// space.
		fromAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, fromToAddress.indexOf(from), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		mClientAddress.setText(fromAddressSpannable, TextView.BufferType.NORMAL);


		String toPlaceHolder = getResources().getString(R.string.placeholder_address_to);
		// The drop-off is a plain string and must be non-null, because its length is used for the
		// span ends.
		String to = trip.getDropOff();
		String toToAddress = toPlaceHolder + " " + to;
		Log.d("APP", "ADDRESS " + toToAddress);
		SpannableString toAddressSpannable = new SpannableString(toToAddress);
		toAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), toToAddress.indexOf(to), toToAddress.indexOf(to) + to.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		Typeface typefaceTo = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());
		toAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typefaceTo), toToAddress.indexOf(to), toToAddress.indexOf(to) + to.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		toAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, toToAddress.indexOf(to), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		mClientAddressDropoff.setText(toAddressSpannable, TextView.BufferType.NORMAL);

		// Set email if exists
		if (trip.getTraveller().getEmail() != null) {
			String emailHolder = getResources().getString(R.string.hint_email);
			String email = trip.getTraveller().getEmail();
			String emailAddress = emailHolder + " " + email;
			SpannableString emailAddressSpannable = new SpannableString(emailAddress);
			emailAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), emailAddress.indexOf(email), emailAddress.indexOf(email) + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			Typeface typefaceEmail = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());
			emailAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typefaceEmail), emailAddress.indexOf(email), emailAddress.indexOf(email) + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			emailAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, emailAddress.indexOf(email), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			mClientEmail.setText(emailAddressSpannable, TextView.BufferType.NORMAL);
		}

		// Set reference if exists
		if (trip.getReference() != null) {
			String referenceHolder = getResources().getString(R.string.hint_reference);
			String reference = trip.getReference();
			String referenceAddress = referenceHolder + " " + reference;
			SpannableString referenceAddressSpannable = new SpannableString(referenceAddress);
			referenceAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), referenceAddress.indexOf(reference), referenceAddress.indexOf(reference) + reference.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			Typeface typefaceReference = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());
			referenceAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typefaceReference), referenceAddress.indexOf(reference), referenceAddress.indexOf(reference) + reference.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			referenceAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, referenceAddress.indexOf(reference), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			mClientReference.setText(referenceAddressSpannable, TextView.BufferType.NORMAL);
		}

		return mView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The close and cancel buttons do the same thing.
			case R.id.btn_close_contact_client:
				getAttachedActivity().onContactClientClosed();
				break;
			case R.id.btn_cancel_contact_client:
				getAttachedActivity().onContactClientClosed();
				break;
			case R.id.btn_call:
				// The mobile number is read from the trip at click time, not from the copy shown
				// when the view was built.
				KoiUtil.makeCall(getAttachedActivity(), getAttachedActivity().getTrip().getTraveller().getMobile());
				break;
			case R.id.btn_sms:
				KoiUtil.sendSms(getAttachedActivity(), getAttachedActivity().getTrip().getTraveller().getMobile());
				break;
		}
	}
}
