/*
 * Shows one booking: it reads a journey ID from the launching intent, requests that booking's
 * details from the backend, and fills in the ID, date, pickup, drop-off and passenger name. It
 * hides the slider and online toggle, sets a fixed title, and wraps the request in the base
 * activity's progress dialog.
 */
package com.zalvivik.dubai.activities;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.models.KoiEarningSubModel;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KoiBookingDetailsActivity extends KoiBaseActivity {

    public static final String JOURNEY_ID = "journey_id";

    private TextView tv_id;
    private TextView tv_date;
    private TextView tv_pickup;
    private TextView tv_dropoff;
    private TextView tv_passenger;

    /**
     * Defaults to 0 when the intent lacks JOURNEY_ID; the request is still sent with that value.
     */
    private int journeyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		/*
         * SetVisibility of ActionBar View Items in Activity.
		 */
        mHideSlider = true;
        mHideOnlineToggle = true;

        // The flags are set first because super.onCreate builds the action bar;
        // updateActionBarTitle must come after it, since mTitleTv is only assigned there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koi_booking_details);

        updateActionBarTitle();
        getDataFromIntent();
        getBookingDetails();
        hideGPSNotAvailableMessage();

        Log.d("APP", "V2 BOOKING DETAILS ACTIVITY");

        initViews();

    }

    private void initViews(){
        tv_id = (TextView) findViewById(R.id.tv_booking_id);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_pickup = (TextView) findViewById(R.id.tv_pickup);
        tv_dropoff = (TextView) findViewById(R.id.tv_dropoff);
        tv_passenger = (TextView) findViewById(R.id.tv_passenger);
    }


    /**
     * Replaces the base class's driver-type title with fixed text at 26sp; skipped when no action
     * bar was built.
     */
    public void updateActionBarTitle() {
        if (mTitleTv != null) {
            mTitleTv.setText("KOI");
            mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }

    }

    private void getDataFromIntent() {
        journeyId = getIntent().getIntExtra(JOURNEY_ID, 0);
    }

    private void getBookingDetails(){
        showProgressBar();

        KoiAPIManager.getBookingsDetails(journeyId, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonObject) {

                Log.d("APP", "KOI BOOKING DETALS " + jsonObject);
                dismissProgressDialog();
                // The whole response, errors included, is dropped while the network is down.
                if (KoiUtil.isOnline()) {
                    if (error != null) {
                        // Backend errors are shown as a toast and leave the fields empty.
                        KoiUtil.showToastOnTop(KoiBookingDetailsActivity.this, error.getMessage());
                    } else {
                        JSONObject bookingJSON = null;
                        try {
                            // Fields are filled in order, and a missing key throws and leaves the
                            // remaining ones unchanged; if data itself is missing, bookingJSON
                            // stays null and the passenger block is skipped too.
                            bookingJSON = jsonObject.getJSONObject("data");
                            tv_id.setText(bookingJSON.getString("id"));
                            tv_date.setText(bookingJSON.getString("schedule_at"));
                            tv_pickup.setText(bookingJSON.getString("area"));
                            tv_dropoff.setText(bookingJSON.getString("drop_off"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs only when the booking has a user object; first_name "A" with
                        // last_name "B" shows "A B".
                        if(bookingJSON != null && bookingJSON.has("user")){
                            try {
                                JSONObject userJsonObject = bookingJSON.getJSONObject("user");
                                tv_passenger.setText(userJsonObject.getString("first_name")+" "+userJsonObject.getString("last_name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    private void populateValueToView(KoiEarningSubModel journey) {
    }
}
