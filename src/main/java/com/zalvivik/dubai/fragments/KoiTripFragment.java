/*
 * Shows a driver's current trip as one screen, redrawing it for whichever status the attached
 * activity's trip is in: request with an accept countdown, scheduled-and-accepted, driving to the
 * passenger, arrived, and started. updateViewForTrip reads the trip from getAttachedActivity() and
 * picks one show* method, each of which sets the visibility of the top, middle and bottom panels
 * and the primary button's label. Button taps go through onClick, which first stops any running
 * countdown and then sends a status-specific callback to the activity. The fragment keeps a single
 * countdown timer and the last bottom-panel height sent to the activity. The activity's trip state
 * decides what is shown and what each tap does.
 */
package com.zalvivik.dubai.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.models.KoiTraveller;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.utils.KoiConstants;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiUtil;
import com.zalvivik.dubai.utils.KoiViewUtil;
import com.zalvivik.dubai.views.KoiAutoResizeTextView;

public class KoiTripFragment extends KoiBaseFragment implements View.OnClickListener {

    /**
     * At most one countdown runs at a time; showCountDownForTripAccept replaces it and
     * cancelCountDowTimer cancels it and sets this back to null.
     */
    private CountDownTimer mCountdownTimer;

    /**
     * Last bottom-panel height sent to the activity. It starts at 0, so a panel that is hidden on
     * its first layout is never reported.
     */
    private int mBottomLayoutHeight = 0;

    private TextView mTopInfoMessageTv;

    private TextView mSurgeTv;

    private TextView mSurgeDetailTv;

    private TextView mTimeTv;

    private TextView mTipTv;

    private TextView mFareTv;

    private TextView mTravellerNameTv;

    private TextView mTravellerAddressTv;

    private RatingBar mTravellerRating;


    private RelativeLayout mTimeToAcceptLayout;

    private RelativeLayout mScheduledTimeLayout;

    private RelativeLayout mFareLayout;

    private LinearLayout mTravellerDetailLayout;

    private TextView mScheduledTimeTv;

    private TextView mScheduledDateTv;

    private TextView mScheduledTimeAmPmTv;

    private RelativeLayout mCancelContactLayout;

    private LinearLayout mTipLayout;

    private LinearLayout mTopLayout;

    private LinearLayout mBottomLayout;

    private FrameLayout mMiddleLayout;

    private Button mTripActionBtn;

    private Button mTripSecondaryActionBtn;

    private ImageButton mResumeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view lookup below depends on this inflated root, and setTravellerDetails and
        // showStarted search it again later.
        mView = inflater.inflate(R.layout.fragment_trip, container, false);

        mTopLayout = (LinearLayout) mView.findViewById(R.id.lt_trip_top);
        mMiddleLayout = (FrameLayout) mView.findViewById(R.id.lt_trip_middle);
        mBottomLayout = (LinearLayout) mView.findViewById(R.id.lt_trip_bottom);

        // Report the bottom panel height to the activity whenever it changes
        // The height is sent only when it differs from the last value sent. A panel that is not
        // VISIBLE is reported as 0, so the activity is never told a stale height for a hidden
        // panel.
        mBottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = mBottomLayout.getVisibility() == View.VISIBLE ? mBottomLayout.getHeight() : 0;
                if (getAttachedActivity() != null &&
                        mBottomLayoutHeight != height) {
                    mBottomLayoutHeight = height;
                    getAttachedActivity().onBottomLayoutChanged(mBottomLayoutHeight);
                }
            }
        });

        mTimeToAcceptLayout = (RelativeLayout) mView.findViewById(R.id.lt_trip_request_accept_time);
        mScheduledTimeLayout = (RelativeLayout) mView.findViewById(R.id.lt_scheduled_trip_time);
        mFareLayout = (RelativeLayout) mView.findViewById(R.id.lt_trip_fare);

        mTravellerDetailLayout = (LinearLayout) mView.findViewById(R.id.lt_traveller_details);

        mCancelContactLayout = (RelativeLayout) mView.findViewById(R.id.lt_cancel_contact);
        mTipLayout = (LinearLayout) mView.findViewById(R.id.lt_tip_details);


        mTipTv = (TextView) mView.findViewById(R.id.tv_currency);
        mTopInfoMessageTv = (TextView) mView.findViewById(R.id.tv_trip_top_info_message);
        mSurgeTv = (TextView) mView.findViewById(R.id.tv_trip_surge);
        mSurgeDetailTv = (TextView) mView.findViewById(R.id.tv_trip_surge_detail);

        mTimeTv = (TextView) mView.findViewById(R.id.tv_time);
        mScheduledTimeTv = (TextView) mView.findViewById(R.id.tv_scheduled_time);
        mScheduledDateTv = (TextView) mView.findViewById(R.id.tv_scheduled_request_date);
        mScheduledTimeAmPmTv = (TextView) mView.findViewById(R.id.tv_scheduled_time_am_pm);


        ((KoiAutoResizeTextView) mTimeTv).setMaxTextSize(KoiViewUtil.getPx(getAttachedActivity(), 160));

        mFareTv = (TextView) mView.findViewById(R.id.tv_fare);
        ((KoiAutoResizeTextView) mFareTv).setMaxTextSize(KoiViewUtil.getPx(getAttachedActivity(), 160));

        mResumeButton = (ImageButton) mView.findViewById(R.id.btn_resume);
        mResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resume button only forwards to the activity with true and changes nothing on
                // this screen.
                getAttachedActivity().onResumeClicked(true);
            }
        });

        mTripActionBtn = (Button) mView.findViewById(R.id.btn_trip_action);
        mTripActionBtn.setOnClickListener(this);

        mTripSecondaryActionBtn = (Button) mView.findViewById(R.id.btn_trip_sec_action);
        mTripSecondaryActionBtn.setOnClickListener(this);

        // The contact and cancel buttons are not kept in fields; onClick identifies them by view
        // id.
        mView.findViewById(R.id.btn_contact_client).setOnClickListener(this);
        mView.findViewById(R.id.btn_cancel_trip).setOnClickListener(this);

        // Both action buttons start enabled, and every show* method enables them again, so a
        // disableButtons call lasts only until the next redraw.
        enableButtons();
        Log.d("APP", "V2 TRIP FRAGMENT");
        return mView;
    }

    /**
     * Turns off only the primary and secondary trip buttons; the contact, cancel and resume
     * buttons are left as they are.
     */
    public void disableButtons(){
        mTripActionBtn.setEnabled(false);
        mTripSecondaryActionBtn.setEnabled(false);
    }

    public void enableButtons(){
        mTripActionBtn.setEnabled(true);
        mTripSecondaryActionBtn.setEnabled(true);
    }

    /**
     * Gives callers the resume button directly, so code outside the fragment can change it.
     */
    public ImageButton getResumeButton() {
        return mResumeButton;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the first redraw only after onCreateView has bound every field, because the show*
        // methods use those views without null checks.
        updateViewForTrip();
    }

    /**
     * Clamps the seconds to 10 for an immediate trip or 20 for a scheduled one, then pads them to
     * two digits. For example 7 becomes "07", and 25 on a scheduled trip becomes "20".
     */
    private String getCountDownText(int timeRemaining, boolean isScheduled) {
        if (!isScheduled) {
            if (timeRemaining > 10) {
                timeRemaining = 10;
            }
        } else {
            if (timeRemaining > 20) {
                timeRemaining = 20;
            }
        }
        String countDownText = String.format("%02d", timeRemaining);
        // Only a scheduled trip's text goes into the scheduled_trip_time_to_accept string. A
        // non-blank driver message is placed above it on its own line.
        if (isScheduled) {
            String appendText = "";
            if (getAttachedActivity().getTrip().getDriverMessage() != null &&
                    getAttachedActivity().getTrip().getDriverMessage().trim().length() > 0) {

                appendText = getAttachedActivity().getTrip().getDriverMessage() + "\n";
            }
            countDownText = String.format(getResources().getString(R.string.scheduled_trip_time_to_accept), countDownText);
            countDownText = appendText + countDownText;
        }
        return countDownText;
    }

    /**
     * Shows the seconds left in textView and counts down once per second; when time runs out the
     * activity's onTimeLapsed is called.
     */
    private void showCountDownForTripAccept(long time, final TextView textView) {
        textView.setText("" + time / 1000);
        // This must come before the next line: cancelling always hides mTimeTv, so when mTimeTv is
        // the target, setViewVisible makes it visible again.
        cancelCountDowTimer();
        KoiViewUtil.setViewVisible(textView, true);
        if (getAttachedActivity().getTrip() != null) {
            final boolean isScheduled = getAttachedActivity().getTrip().isScheduled();
            // The timer runs 2000 ms longer than the allowed time, and each tick shows one second
            // less than what remains. For time 10000 the timer lasts 12000 ms. A tick at 11900 ms
            // computes 10900/1000 = 10, and values above the limit are clamped by
            // getCountDownText.
            mCountdownTimer = new CountDownTimer(time + 2000, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (getAttachedActivity() != null && getAttachedActivity().getTrip() != null) {
                        // Near the end, a remainder below 1000 ms gives a small negative number,
                        // which integer division turns into 0, so "00" is shown rather than a
                        // negative count.
                        textView.setText(getCountDownText((int) ((millisUntilFinished - 1000) / 1000),
                                isScheduled));
                    } else {
                        // If the activity or its trip goes away mid-count, the timer stops itself
                        // so it cannot fire onTimeLapsed for a trip that no longer exists.
                        cancelCountDowTimer();
                    }
                }

                public void onFinish() {
                    if (getAttachedActivity() != null && getAttachedActivity().getTrip() != null) {
                        textView.setText(getCountDownText(0, isScheduled));
                        // Hides the request panel before telling the activity that time ran out.
                        KoiViewUtil.setViewVisible(mMiddleLayout, false);
                        if (getAttachedActivity() != null) {
                            getAttachedActivity().onTimeLapsed();
                        } else {
                            cancelCountDowTimer();
                        }
                    }
                }
            }.start();
        } else {
            // If there is no trip, the timeout is reported at once and no timer is started.
            getAttachedActivity().onTimeLapsed();
        }
    }

    /**
     * Fills in the passenger's name, pickup address and rating, then shows the bottom panel.
     * Nothing is shown if the trip or its traveller is missing.
     */
    private void setTravellerDetails() {

        // These three views are looked up on the first call and kept; later calls reuse them.
        if(mTravellerNameTv == null || mTravellerAddressTv == null){
            mTravellerNameTv = (TextView) mView.findViewById(R.id.tv_traveller_name);
            mTravellerAddressTv = (TextView) mView.findViewById(R.id.tv_traveller_address);
            mTravellerRating = (RatingBar) mView.findViewById(R.id.rb_traveller_rating);
        }
        KoiTrip trip = getAttachedActivity().getTrip();
        if (trip != null) {
            KoiTraveller traveller = trip.getTraveller();
            if (traveller != null) {
                mTravellerNameTv.setText(traveller.getFullName());
                mTravellerAddressTv.setText((trip.getStartAddress().getCombinedAddress()));
                mTravellerRating.setRating(traveller.getRating());

                if(mView != null)
                KoiViewUtil.setViewVisible(mBottomLayout, true);
            }
        }
    }

    /**
     * Entry point for redrawing. Returns quietly while no activity is attached or no trip exists,
     * and hides everything while the trip is waiting for feedback.
     */
    public void updateViewForTrip() {
        if (getAttachedActivity() == null) {
            return;
        }

        KoiTrip trip = getAttachedActivity().getTrip();

        if (trip == null) {
            return;
        }

        if (trip != null && trip.isInFeedBackState()) {
            showEmptyFragment();
            return;
        } else {
            // Traveller details are filled before the status switch, so each status branch can
            // assume the bottom panel's contents are up to date.
            setTravellerDetails();
        }

        switch (trip.getStatus()) {
            case KoiTrip.TRIP_STATUS_REQUESTED:
                showRequest();
                break;
            case KoiTrip.TRIP_STATUS_REJECTED:
                // A rejected request clears the screen and ends the trip with all three flags
                // false.
                showEmptyFragment();
                getAttachedActivity().finishCurrentTrip(false, false, false);
                break;
            case KoiTrip.TRIP_STATUS_ACCEPTED:
                showScheduledAccepted();
                break;
            case KoiTrip.TRIP_STATUS_NAVIGATED:
                showNavigated();
                break;

            case KoiTrip.TRIP_STATUS_ARRIVED:
                showArrived();
                break;

            case KoiTrip.TRIP_STATUS_STARTED:
                showStarted();
                break;

            case KoiTrip.TRIP_STATUS_ENDED:
                // An ended trip is handed straight to the activity with a first flag of true; this
                // fragment draws nothing for it.
                getAttachedActivity().finishCurrentTrip(true, false, false);
        }
    }

    /**
     * Only acts while driving to the passenger; in any other status the top panel is left
     * unchanged. The estimate is shown after a fixed prefix, and a missing or blank estimate hides
     * the top panel.
     */
    public void updateEstimatedTimeToPassenger() {
        if (getAttachedActivity().getTrip().getStatus() == KoiTrip.TRIP_STATUS_NAVIGATED) {
            if (getAttachedActivity().getTrip().getJourneyData() != null &&
                    getAttachedActivity().getTrip().getJourneyData().getDurationRemainingToReachClient() != null &&
                    getAttachedActivity().getTrip().getJourneyData().getDurationRemainingToReachClient().trim().length() > 0) {
                String timeEstimated = getAttachedActivity().getTrip().getJourneyData().getDurationRemainingToReachClient();
                mTopInfoMessageTv.setText(getResources().getString(R.string.info_message_prefix_estimated_time_to_passenger) + timeEstimated);
                KoiViewUtil.setViewVisible(mTopLayout, true);
            } else {
                KoiViewUtil.setViewVisible(mTopLayout, false, true);
            }
        }
    }

    /**
     * Only acts once the trip has started. The top panel shows "duration, distance - payment type"
     * only when both values are non-blank; otherwise the panel is hidden.
     */
    public void updateTravelledDistanceAndDuration() {
        if (getAttachedActivity().getTrip().getStatus() == KoiTrip.TRIP_STATUS_STARTED) {
            if (getAttachedActivity().getTrip().getJourneyData() != null &&
                    getAttachedActivity().getTrip().getJourneyData().getDistanceTravelled() != null) {
                String distanceTravelled = getAttachedActivity().getTrip().getJourneyData().getDistanceTravelled();
                String durationTravelled = getAttachedActivity().getTrip().getJourneyData().getDurationTravelled();
                if (distanceTravelled != null && distanceTravelled.trim().length() > 0 &&
                        durationTravelled != null && durationTravelled.trim().length() > 0) {
                    mTopInfoMessageTv.setText(durationTravelled +", " + distanceTravelled+" - " + getAttachedActivity().getTrip().getPaymentType());
                    KoiViewUtil.setViewVisible(mTopLayout, true);
                } else {
                    KoiViewUtil.setViewVisible(mTopLayout, false, true);
                }
            } else {
                KoiViewUtil.setViewVisible(mTopLayout, false, true);
            }
        }
    }

    /**
     * Hides all three panels, and only when the view exists, so it does nothing if called before
     * onCreateView.
     */
    public void showEmptyFragment() {
        KoiUtil.log("--state--", "showEmpty");
        if (mView != null) {
            KoiViewUtil.setViewVisible(mTopLayout, false, true);
            KoiViewUtil.setViewVisible(mMiddleLayout, false);
            KoiViewUtil.setViewVisible(mBottomLayout, false);
        }
    }

    /**
     * Draws an incoming request: surge and tip lines, traveller details, an Accept label, a
     * visible secondary button and a countdown. A scheduled trip counts down in the top message;
     * an immediate one counts down in the large time view.
     */
    private void showRequest() {
        enableButtons();
        boolean isScheduledTrip = getAttachedActivity().getTrip().isScheduled();

        KoiViewUtil.setViewVisible(mMiddleLayout, true);
        if (getAttachedActivity().getTrip().getSurgeMultiplier() > 0) {
            KoiViewUtil.setViewVisible(mTopLayout, true);
            KoiViewUtil.setViewVisible(mSurgeTv, true);
            KoiViewUtil.setViewVisible(mSurgeDetailTv, true);
            String placeholder = getResources().getString(R.string.placeholder_surge);
            String surge = placeholder + " " +
                    getAttachedActivity().getTrip().getSurgeMultiplier() + "x";
            // The placeholder and the multiplier get different colours, and the space between them
            // gets neither. With a 5-character placeholder and "2.0x", the string is 10 characters
            // long and the spans cover 0–5 and 6–10.
            SpannableString spannable = new SpannableString(surge);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_four)),
                    0, placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_ter)),
                    placeholder.length() + 1, surge.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSurgeTv.setText(spannable, TextView.BufferType.NORMAL);
        } else {
            KoiViewUtil.setViewVisible(mSurgeTv, false, true);
            KoiViewUtil.setViewVisible(mSurgeDetailTv, false, true);
            KoiViewUtil.setViewVisible(mTopLayout, false, true);

        }
        if (isScheduledTrip) {
            // A scheduled request always shows the top panel, even without surge, because its
            // countdown text is placed in mTopInfoMessageTv.
            KoiViewUtil.setViewVisible(mTopLayout, true);
            KoiViewUtil.setViewVisible(mBottomLayout, true);
            KoiViewUtil.setViewVisible(mTimeToAcceptLayout, false);
            KoiViewUtil.setViewVisible(mScheduledTimeLayout, true);

            showCountDownForTripAccept(KoiConstants.TIME_TO_ACCEPT_TRIP_SCHEDULED, mTopInfoMessageTv);
            String scheduledDateString = String.format(getResources().getString(R.string.scheduled_request_placeholder),
                    KoiUtil.getCustomizedDateString(getAttachedActivity().getTrip().getScheduledDate()));
            mScheduledDateTv.setText(scheduledDateString);
            mScheduledTimeTv.setText(KoiUtil.getTimeString(getAttachedActivity().getTrip().getScheduledDate()));
            mScheduledTimeAmPmTv.setText(KoiUtil.getAmPm(getAttachedActivity().getTrip().getScheduledDate()));
        } else {

            // For an immediate request the top panel appears only if there is surge or a non-blank
            // driver message. The message view is hidden when only the surge line applies.
            if (getAttachedActivity().getTrip().getSurgeMultiplier() > 0 ||
                    (getAttachedActivity().getTrip().getDriverMessage() != null &&
                            getAttachedActivity().getTrip().getDriverMessage().trim().length() > 0)) {

                KoiViewUtil.setViewVisible(mTopLayout, true);
                if (getAttachedActivity().getTrip().getDriverMessage() != null &&
                        getAttachedActivity().getTrip().getDriverMessage().trim().length() > 0) {
                    KoiViewUtil.setViewVisible(mTopInfoMessageTv, true);
                    mTopInfoMessageTv.setText(getAttachedActivity().getTrip().getDriverMessage());
                } else {
                    KoiViewUtil.setViewVisible(mTopInfoMessageTv, false, true);
                }
            } else {
                KoiViewUtil.setViewVisible(mTopLayout, false, true);
            }
            KoiViewUtil.setViewVisible(mScheduledTimeLayout, false);
            KoiViewUtil.setViewVisible(mTimeToAcceptLayout, true);
            showCountDownForTripAccept(KoiConstants.TIME_TO_ACCEPT_TRIP_IMMEDIATE, mTimeTv);
        }
        KoiViewUtil.setViewVisible(mCancelContactLayout, false, true);
        KoiViewUtil.setViewVisible(mTravellerDetailLayout, true);
        KoiViewUtil.setViewVisible(mFareLayout, false);
        mTripActionBtn.setText(getResources().getString(R.string.action_accept));
        KoiViewUtil.setViewVisible(mTripSecondaryActionBtn, true);

        // The tip is coloured the same way as the surge line, with the currency label and the
        // amount in separate spans.
        if (getAttachedActivity().getTrip().getTipOffered() > 0) {
            String currencyUnit = getResources().getString(R.string.currenncy_aed);
            String tipText = currencyUnit + " " +
                    getAttachedActivity().getTrip().getTipOffered();
            SpannableString spannable = new SpannableString(tipText);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_four)),
                    0, currencyUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_prime)),
                    currencyUnit.length() + 1, tipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTipTv.setText(spannable, TextView.BufferType.NORMAL);
            KoiViewUtil.setViewVisible(mTipLayout, true);
        } else {
            KoiViewUtil.setViewVisible(mTipLayout, false, true);
        }
    }

    /**
     * Confirms that a scheduled trip was added: request panel hidden, a fixed top message, and the
     * primary button relabelled Done. In onTripActionPerformed, Done ends the trip.
     */
    private void showScheduledAccepted() {
        enableButtons();
        KoiViewUtil.setViewVisible(mSurgeTv, false, true);
        KoiViewUtil.setViewVisible(mSurgeDetailTv, false, true);
        KoiViewUtil.setViewVisible(mTopInfoMessageTv, true);
        KoiViewUtil.setViewVisible(mTopLayout, true);
        KoiViewUtil.setViewVisible(mMiddleLayout, false);
        KoiViewUtil.setViewVisible(mCancelContactLayout, false, true);
        KoiViewUtil.setViewVisible(mTripSecondaryActionBtn, false, true);


        KoiViewUtil.setViewVisible(mTipLayout, false, true);
        KoiViewUtil.setViewVisible(mTripSecondaryActionBtn, false, true);
        mTopInfoMessageTv.setText(getResources().getString(R.string.placeholder_scheduled_trip_added));
        mTripActionBtn.setText(getResources().getString(R.string.action_done));
        // The label is set even though the button was hidden above, so it is already correct if
        // the button is shown again.
        mTripSecondaryActionBtn.setText(getResources().getString(R.string.action_cancel_trip));
    }

    /**
     * Driving to the passenger: shows the contact and cancel row and relabels the primary button
     * to mark arrival.
     */
    private void showNavigated() {
        enableButtons();
        KoiViewUtil.setViewVisible(mSurgeTv, false, true);
        KoiViewUtil.setViewVisible(mSurgeDetailTv, false, true);
        KoiViewUtil.setViewVisible(mTopInfoMessageTv, true);
        KoiViewUtil.setViewVisible(mTopLayout, true);
        KoiViewUtil.setViewVisible(mMiddleLayout, false);
        KoiViewUtil.setViewVisible(mBottomLayout, true);
        KoiViewUtil.setViewVisible(mCancelContactLayout, true);
        // Called after the top panel is made visible, so it can hide the panel again when no
        // estimate is available.
        updateEstimatedTimeToPassenger();
        KoiViewUtil.setViewVisible(mTripSecondaryActionBtn, false, true);

        KoiViewUtil.setViewVisible(mTipLayout, false, true);
        mTripActionBtn.setText(getResources().getString(R.string.action_arrived_at_client_place));
    }

    /**
     * At the pickup point: the top panel is hidden and the primary button becomes Start trip.
     */
    private void showArrived() {
        enableButtons();
        KoiViewUtil.setViewVisible(mSurgeTv, false, true);
        KoiViewUtil.setViewVisible(mSurgeDetailTv, false, true);
        KoiViewUtil.setViewVisible(mMiddleLayout, false);
        KoiViewUtil.setViewVisible(mBottomLayout, true);
        KoiViewUtil.setViewVisible(mTopLayout, false, true);
        KoiViewUtil.setViewVisible(mCancelContactLayout, true);
        KoiViewUtil.setViewVisible(mTripSecondaryActionBtn, false, true);
        KoiViewUtil.setViewVisible(mTipLayout, false, true);
        mTripActionBtn.setText(getResources().getString(R.string.action_start_trip));
    }

    /**
     * During the ride: traveller details and the accept timer are hidden, the fare panel is shown,
     * and the primary button becomes End trip.
     */
    private void showStarted() {
        enableButtons();
        KoiViewUtil.setViewVisible(mSurgeTv, false, true);
        KoiViewUtil.setViewVisible(mSurgeDetailTv, false, true);
        KoiViewUtil.setViewVisible(mTopLayout, false, true);
        KoiViewUtil.setViewVisible(mBottomLayout, true);
        KoiViewUtil.setViewVisible(mMiddleLayout, false);
        KoiViewUtil.setViewVisible(mCancelContactLayout, false, true);
        KoiViewUtil.setViewVisible(mTravellerDetailLayout, false, true);
        // These lookups find the same views as mTimeToAcceptLayout and mFareLayout, because they
        // use the same ids.
        RelativeLayout tripAcceptTimeLayout = (RelativeLayout) mView.findViewById(R.id.lt_trip_request_accept_time);
        KoiViewUtil.setViewVisible(tripAcceptTimeLayout, false);
        RelativeLayout tripFareLayout = (RelativeLayout) mView.findViewById(R.id.lt_trip_fare);
        KoiViewUtil.setViewVisible(tripFareLayout, true);
        // Must run after the top panel is hidden above, because it shows the panel again only when
        // both distance and duration are present.
        updateTravelledDistanceAndDuration();
        KoiViewUtil.setViewVisible(mTripSecondaryActionBtn, false, true);
        KoiViewUtil.setViewVisible(mTipLayout, false, true);
        mTripActionBtn.setText(getResources().getString(R.string.action_end_trip));
    }


    /**
     * Stops the countdown, if one is running, and hides mTimeTv whenever an activity is attached.
     * A scheduled countdown written into mTopInfoMessageTv stays on screen.
     */
    private void cancelCountDowTimer() {
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        if (getAttachedActivity() != null) {
            KoiViewUtil.setViewVisible(mTimeTv, false);
        }
    }

    /**
     * Moves the trip to its next stage with one activity callback per status. Statuses not listed
     * do nothing, and nothing is sent while the device is offline.
     */
    private void onTripActionPerformed() {
        if (!KoiUtil.isOnline()) {
            KoiUtil.showToastOnTop(getActivity(), KoiError.KOI_GENERAL_NETWORK_ERROR_MESSAGE);
        } else {
            KoiTrip trip = getAttachedActivity().getTrip();
            setTravellerDetails();
            switch (trip.getStatus()) {
                case KoiTrip.TRIP_STATUS_REQUESTED:
                    KoiViewUtil.setViewVisible(mMiddleLayout, false);
                    getAttachedActivity().onAcceptedTripRequest();
                    break;
                case KoiTrip.TRIP_STATUS_ACCEPTED:
                    // For an accepted scheduled trip, the Done button ends the current trip in the
                    // app with all three flags false.
                    getAttachedActivity().finishCurrentTrip(false, false, false);
                    break;
                case KoiTrip.TRIP_STATUS_NAVIGATED:
                    getAttachedActivity().onArrivedAtClientSpot();
                    break;

                case KoiTrip.TRIP_STATUS_ARRIVED:
                    getAttachedActivity().onStartedTrip();
                    break;

                case KoiTrip.TRIP_STATUS_STARTED:
                    getAttachedActivity().onEndTrip();
                    break;
            }
        }
    }

    /**
     * The secondary button has a meaning only for a new request, where it calls onClickedEngaged,
     * and for an accepted trip, where it cancels the trip.
     */
    private void onTripSecondaryActionPerformed() {
        if (!KoiUtil.isOnline()) {
            KoiUtil.showToastOnTop(getActivity(), KoiError.KOI_GENERAL_NETWORK_ERROR_MESSAGE);
        } else {
            KoiTrip trip = getAttachedActivity().getTrip();
            setTravellerDetails();
            switch (trip.getStatus()) {
                case KoiTrip.TRIP_STATUS_REQUESTED:
                    KoiViewUtil.setViewVisible(mMiddleLayout, false);
                    getAttachedActivity().onClickedEngaged();
                    break;
                case KoiTrip.TRIP_STATUS_ACCEPTED:
                    KoiViewUtil.setViewVisible(mMiddleLayout, false);
                    getAttachedActivity().onClickedCancelTrip();
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Each branch stops the countdown before acting, so a running timer cannot call
        // onTimeLapsed after the driver has responded. This happens before the online check, so a
        // tap while offline still stops the countdown.
        switch (v.getId()) {
            case R.id.btn_cancel_trip:
                cancelCountDowTimer();
                getAttachedActivity().onClickedCancelTrip();
                break;
            case R.id.btn_contact_client:
                cancelCountDowTimer();
                getAttachedActivity().onClickedContactClient();
                break;
            case R.id.btn_trip_action:
                cancelCountDowTimer();
                onTripActionPerformed();
                break;
            case R.id.btn_trip_sec_action:
                cancelCountDowTimer();
                onTripSecondaryActionPerformed();
                break;
        }
    }
}
