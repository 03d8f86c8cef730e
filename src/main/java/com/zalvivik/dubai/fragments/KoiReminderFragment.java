/*
 * Reminder screen for one scheduled trip, held as a KoiCalendarEvent that setEvent must supply
 * before the view is created; without one, onViewCreated backs out. The view shows the start time
 * and client details, styling each present field as a text_color_sec label followed by a bold
 * value. Until the driver snoozes, each resume runs doResumeActions, which picks Snooze or Dismiss
 * by how close the start is, rings the default ringtone when it is close, and re-registers the
 * event's alarm through KoiCalendarUtil; restart clears the snoozed state. Each button stops the
 * ringtone first, then calls, texts, navigates or snoozes through the attached activity.
 */
package com.zalvivik.dubai.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.models.KoiCalendarEvent;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.utils.KoiCalendarUtil;
import com.zalvivik.dubai.utils.KoiCustomFont;
import com.zalvivik.dubai.utils.KoiCustomTypefaceSpan;
import com.zalvivik.dubai.utils.KoiUtil;
import com.zalvivik.dubai.utils.KoiViewUtil;

import java.util.Date;

public class KoiReminderFragment extends KoiBaseFragment implements View.OnClickListener {

	/**
	 * Created lazily by playAlarmSound and set to null by stopAlarmSound, so each new ring starts
	 * from a fresh Ringtone.
	 */
	private Ringtone mRingTone;
	private Button mNavigateBtn;
	private Button mSnoozeBtn;
	/**
	 * Set by the navigate and snooze buttons, while call and SMS leave it unchanged; read and
	 * reset through isActionPerformed and setActionPerformed.
	 */
	private boolean mActionPerformed;
	private KoiCalendarEvent event;
	/**
	 * While true, doResumeActions neither rings nor re-registers the alarm; only restart resets
	 * it.
	 */
	private boolean hasSnoozed;

	private TextView mClientName, mClientEmail, mClientReference, mClientAddress, mTripStartTime,mClientAddressDropoff;

	public static final String REMINDER_REQUEST_ID = "scheduled_trip_request_id";

	public static final String REMINDER_TRIP_START_DATE = "scheduled_trip_start_date";

	public static final String REMINDER_CLIENT_NAME = "scheduled_trip_client_name";

	public static final String REMINDER_CLIENT_ADDRESS = "scheduled_trip_client_address";

	public static final String REMINDER_CLIENT_ADDRESS_DROPOFF = "scheduled_trip_client_address_dropoff";

	public static final String REMINDER_CLIENT_PHONE = "scheduled_trip_client_phone";

	public static final String REMINDER_CLIENT_EMAIL = "scheduled_trip_client_email";

	public static final String REMINDER_CLIENT_REFERENCE = "scheduled_trip_client_reference";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_reminder, container, false);
		mView.findViewById(R.id.btn_call).setOnClickListener(this);
		mView.findViewById(R.id.btn_sms).setOnClickListener(this);
		mNavigateBtn = (Button) mView.findViewById(R.id.btn_navigate);
		mNavigateBtn.setOnClickListener(this);
		mSnoozeBtn = (Button) mView.findViewById(R.id.btn_snooze);
		mSnoozeBtn.setOnClickListener(this);

		mTripStartTime = (TextView) mView
				.findViewById(R.id.tv_scheduled_time_for_reminder);

		mClientName = (TextView) mView.findViewById(R.id.tv_client_name);
		mClientEmail = (TextView) mView.findViewById(R.id.tv_client_email);
		mClientReference = (TextView) mView.findViewById(R.id.tv_client_reference);
		mClientAddress = (TextView) mView.findViewById(R.id.tv_client_address);
        mClientAddressDropoff = (TextView) mView.findViewById(R.id.tv_client_address_dropoff);


        // With no event the text fields stay as laid out, and onViewCreated leaves the screen.
        if(event!=null){
            mClientName.setText(event.getClientName());
            mTripStartTime
                    .setText(KoiUtil.getReverseDateString(new Date(event.getStartDate())));
            KoiViewUtil.setViewVisible(mTripStartTime, true);
            String fromPlaceHolder = getResources().getString(R.string.placeholder_address_from);
            // Unlike the dropoff, email and reference values, the pickup address is not
            // null-checked, and the indexOf calls below need it non-null.
            String from = event.getClientAddress();

            String fromToAddress = fromPlaceHolder+" "+from;
            // Spans are placed by finding the value inside the joined text. With label "From:" and
            // value "Main St", the text is "From: Main St" and the value starts at 6, so the bold
            // and typeface spans cover 6 to 13 and the colour span covers 0 to 6, including the
            // space. indexOf returns the first match, so a value that also occurs inside the label
            // would start the spans early, and an empty value gives index 0 and empty spans.
            SpannableString fromAddressSpannable = new SpannableString(fromToAddress);

            // Bold font for the value, secondary text color for the label
            fromAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), fromToAddress.indexOf(from),
                    fromToAddress.indexOf(from)+from.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The value gets both the bold StyleSpan and the custom typeface span; the same
            // pattern repeats below for dropoff, email and reference.
            Typeface tf = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());

            fromAddressSpannable.setSpan(new KoiCustomTypefaceSpan(tf), fromToAddress.indexOf(from), fromToAddress.indexOf(from)+from.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            fromAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, fromToAddress.indexOf(from), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mClientAddress.setText(fromAddressSpannable, TextView.BufferType.NORMAL);
            // A null dropoff, email or reference leaves that view with its layout text.
            if(event.getClientAddressDropoff()!=null){
                String toPlaceHolder = getResources().getString(R.string.placeholder_address_to);
                String to = event.getClientAddressDropoff();

                String toToAddress = toPlaceHolder+" "+to;
                SpannableString toAddressSpannable = new SpannableString(toToAddress);

                // Bold font for the value, secondary text color for the label
                toAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), toToAddress.indexOf(to),
                        toToAddress.indexOf(to)+to.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Typeface tftoDetails = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());

                toAddressSpannable.setSpan(new KoiCustomTypefaceSpan(tftoDetails), toToAddress.indexOf(to), toToAddress.indexOf(to)+to.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                toAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, toToAddress.indexOf(to), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mClientAddressDropoff.setText(toAddressSpannable, TextView.BufferType.NORMAL);
            }

            if(event.getClientEmail()!=null){
                String emailHolder = getResources().getString(R.string.hint_email);
                String email = event.getClientEmail();

                String emailAddress = emailHolder+" "+email;
                SpannableString emailAddressSpannable = new SpannableString(emailAddress);

                // Bold font for the value, secondary text color for the label
                emailAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), emailAddress.indexOf(email),
                        emailAddress.indexOf(email)+email.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Typeface tfemail = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());

                emailAddressSpannable.setSpan(new KoiCustomTypefaceSpan(tfemail), emailAddress.indexOf(email), emailAddress.indexOf(email)+email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                emailAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, emailAddress.indexOf(email), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mClientEmail.setText(emailAddressSpannable, TextView.BufferType.NORMAL);
            }

            if(event.getClientReference()!=null){
                String referenceHolder = getResources().getString(R.string.hint_reference);
                String reference = event.getClientReference();

                String referenceAddress = referenceHolder+" "+reference;
                SpannableString referenceAddressSpannable = new SpannableString(referenceAddress);

                // Bold font for the value, secondary text color for the label
                referenceAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), referenceAddress.indexOf(reference),
                        referenceAddress.indexOf(reference)+reference.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Typeface tfreference = KoiCustomFont.fromString("helvetica_bold").asTypeface(getAttachedActivity());

                referenceAddressSpannable.setSpan(new KoiCustomTypefaceSpan(tfreference), referenceAddress.indexOf(reference), referenceAddress.indexOf(reference)+reference.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                referenceAddressSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_sec)), 0, referenceAddress.indexOf(reference), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mClientReference.setText(referenceAddressSpannable, TextView.BufferType.NORMAL);

            }

        }
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only leaves when an activity is attached; when detached, the empty screen stays.
		if (event == null && getAttachedActivity() != null) {
			getAttachedActivity().onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		doResumeActions();
	}

	/**
	 * Shows the snooze button again and clears hasSnoozed, so the following doResumeActions rings
	 * again inside the window and re-registers the alarm.
	 */
	public void restart() {
		hasSnoozed = false;
		KoiViewUtil.setViewVisible(mSnoozeBtn, true);
		doResumeActions();
	}

	public void doResumeActions() {
		if (event == null) {
			return;
		}
		// More than 30 minutes ahead the button reads Dismiss and no sound plays; from 30 minutes
		// before the start, including start times already past, it reads Snooze and rings.
		boolean doNotPlaySound = false;
		// Trip starts within the next 30 minutes
		if (event.getStartDate() - System.currentTimeMillis() <= KoiCalendarEvent.REMINDER_DEFAULT) {
			mSnoozeBtn.setText(getResources().getString(R.string.action_snooze));
		} else {
			mSnoozeBtn
					.setText(getResources().getString(R.string.action_dismiss));
			doNotPlaySound = true;
		}
		// The alarm is re-registered even in the Dismiss case, where no sound plays.
		if (!hasSnoozed) {
			if (!doNotPlaySound) {
				playAlarmSound();
			}
			// With no attached activity the context is null, and addSnoozeInAdvance does nothing.
			addSnoozeInAdvance(event, getAttachedActivity());
		}
	}

	public void hideSnoozeButton() {
		KoiViewUtil.setViewVisible(mSnoozeBtn, false);
	}

	@Override
	public void onPause() {
		stopAlarmSound();
		super.onPause();
	}

	/**
	 * Removes the alarm stored under the event's request id and adds it again, so each call
	 * re-registers this event's alarm; a null event or context makes it a no-op.
	 */
	public static void addSnoozeInAdvance(KoiCalendarEvent event,
			Context context) {
		if (event != null && context != null) {
			KoiCalendarUtil.removeAlarm(context, event.getRequestId());
			KoiCalendarUtil.addAlarm(context, event, false);
		}
	}

	private void playAlarmSound() {
		// RingtoneManager.getRingtone can return null when no ringtone is available for the URI,
		// hence the second null check.
		if (mRingTone == null) {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			mRingTone = RingtoneManager.getRingtone(getAttachedActivity(),
					notification);
		}

		// The isPlaying check keeps restart or another call made while ringing from restarting the
		// tone.
		if (mRingTone != null && !mRingTone.isPlaying()) {
			mRingTone.play();
		}
	}

	private void stopAlarmSound() {
		if (mRingTone != null && mRingTone.isPlaying()) {
			mRingTone.stop();
		}
		// Cleared whether or not it was playing, so the next playAlarmSound builds a new Ringtone.
		mRingTone = null;
	}

	// Shows up dialog if trip start time is more than 30 minutes
	private void showNavigateToTripAlert() {

		// If the activity's current trip is this event's request and is still pre-started,
		// navigation proceeds without asking; otherwise a confirmation dialog is shown. Only
		// reached from onNavigateToTripClicked when the start lies outside the reminder window.
		if (getAttachedActivity().getTrip() != null
				&& getAttachedActivity().getTrip().getId() == event
						.getRequestId()
				&& getAttachedActivity().getTrip().getRequestStatus() == KoiTrip.REQUEST_STATUS_PRE_STARTED) {
			Log.d("APP", "V2 "
					+ "showNavigateToTripAlert"
					+ " getAttachedActivity().getTrip() != null "+
                    event.getRequestId());
			getAttachedActivity().onNavigateToTripClicked(event.getRequestId());

		} else {
			// Yes sits on the negative button and marks the scheduled trip as started on the
			// server through the activity; No and cancelling just close the dialog.
			AlertDialog.Builder dialog = KoiUtil.getTripAlertMessage(
					getAttachedActivity(),
					getString(R.string.alert_start_scheduled_trip));
			dialog.setNegativeButton(getString(R.string.alert_action_yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							getAttachedActivity()
									.updateScheduledTripAsStartedToServer(
											event.getRequestId());
						}
					});
			dialog.setCancelable(true);
			dialog.setPositiveButton(getString(R.string.alert_action_no), null);
			dialog.show();

		}
	}

	/**
	 * With the 30-minute window, a start 10 minutes away, or one already past, navigates at once;
	 * a start 2 hours away goes through showNavigateToTripAlert instead.
	 */
	private void onNavigateToTripClicked() {


        Log.d("APP", "V2 "+ "onNavigateToTripClicked" + event.getStartDate());
        // Trip starts within the next 30 minutes
        if (event.getStartDate() - System.currentTimeMillis() <= KoiCalendarEvent.REMINDER_DEFAULT) {
            getAttachedActivity().onNavigateToTripClicked(event.getRequestId());
        } else {
            showNavigateToTripAlert();
        }

	}

	@Override
	public void onClick(View v) {
		// Every branch stops the ringtone before acting, and event is dereferenced without a
		// check, so clicks rely on setEvent having supplied one.
		switch (v.getId()) {
		case R.id.btn_call: {
			stopAlarmSound();
			KoiUtil.makeCall(getAttachedActivity(), event.getClientMobile());
			break;
		}
		case R.id.btn_sms: {
			stopAlarmSound();
			KoiUtil.sendSms(getAttachedActivity(), event.getClientMobile());
			break;
		}
		case R.id.btn_navigate: {
			mActionPerformed = true;
			stopAlarmSound();
			onNavigateToTripClicked();
			break;
		}
		case R.id.btn_snooze: {
			mActionPerformed = true;
			stopAlarmSound();
			// Set before handing off, so a later resume neither rings nor re-registers the alarm.
			hasSnoozed = true;
			getAttachedActivity().onSnoozeClicked(event);
			break;
		}
		}
	}

	public KoiCalendarEvent getEvent() {
		return event;
	}

	/**
	 * Must be called before onCreateView, because the text fields are filled only there; a later
	 * event does not update them, though doResumeActions and the buttons use the new one.
	 */
	public void setEvent(KoiCalendarEvent event) {
		this.event = event;
	}

	public boolean isActionPerformed() {
		return mActionPerformed;
	}

	public void setActionPerformed(boolean mActionPerformed) {
		this.mActionPerformed = mActionPerformed;
	}

}
