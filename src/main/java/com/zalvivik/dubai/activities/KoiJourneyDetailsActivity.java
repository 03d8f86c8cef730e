/*
 * Shows the money breakdown for a single journey. onCreate reads the journey id from the intent
 * and starts KoiAPIManager.getDriverEarning before initViews binds the text views. The callback
 * parses the response's "data" object with Gson into a KoiEarningSubModel and writes its fields
 * into those views. populateValueToView therefore needs initViews to have run first; a callback
 * delivered before onCreate returns would find the view fields still null.
 */
package com.zalvivik.dubai.activities;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.models.KoiEarningSubModel;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KoiJourneyDetailsActivity extends KoiBaseActivity {

    public static final String JOURNEY_ID = "journey_id";

    private int journeyId;
    private TextView tv_trip_from_to;
    private TextView total_bill;
    private TextView tv_salik;
    private TextView tv_koi_fee;
    private TextView tv_total_earned;
    private TextView tv_fare;
    private TextView tv_promo;
    private TextView tv_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate so they are already in place while the base
        // class's onCreate runs.
        mHideSlider = true;
        mHideOnlineToggle = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koi_journey_details);
        updateActionBarTitle();
        getDataFromIntent();
        getJourneyDetails();
        hideGPSNotAvailableMessage();
        Log.d("APP","V2 JOURNEY DETAILS ACTIVITY");
        initViews();
    }


    private void initViews() {

        tv_trip_from_to = (TextView) findViewById(R.id.tv_trip_from_to);
        total_bill = (TextView) findViewById(R.id.tv_total_bill);
        tv_salik = (TextView) findViewById(R.id.tv_salik);
        tv_koi_fee = (TextView) findViewById(R.id.tv_koi_fee);
        tv_total_earned = (TextView) findViewById(R.id.tv_total_earned);
        tv_fare = (TextView) findViewById(R.id.tv_fare);
        tv_promo = (TextView) findViewById(R.id.tv_promo);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
    }

    public void updateActionBarTitle() {
        if (mTitleTv != null) {
            mTitleTv.setText("KOI");
            mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0F);
        }
    }

    private void getDataFromIntent() {
        // A missing extra yields 0, and that 0 is then sent as the journey id.
        journeyId = getIntent().getIntExtra(JOURNEY_ID, 0);
    }

    private void getJourneyDetails() {
        showProgressBar();
        KoiAPIManager.getDriverEarning(journeyId, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonObject) {

                Log.d("APP", "KOI JOURNEY DETALS "+jsonObject);

                dismissProgressDialog();
                // When offline, the response is dropped without any message, though the progress
                // indicator has already been dismissed above.
                if (KoiUtil.isOnline()) {
                    if (error != null) {
                        KoiUtil.showToastOnTop(KoiJourneyDetailsActivity.this, error.getMessage());
                    } else {
                        JSONObject journeyJSON =null;

                        // If the response has no "data" object, the exception is only logged,
                        // journeyJSON stays null and no view is filled in.
                        try {
                            journeyJSON = jsonObject.getJSONObject("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (journeyJSON != null) {
                            Gson gson = new Gson();
                            KoiEarningSubModel journey = gson.fromJson(journeyJSON.toString(), KoiEarningSubModel.class);

                            populateValueToView(journey);
                        }
                    }
                }
            }
        });
    }

    private void populateValueToView(KoiEarningSubModel journey) {
        // Start and end addresses are joined as "start  -  end", with two spaces on each side of
        // the dash.
        tv_trip_from_to.setText(journey.getStart_address()+"  -  "+journey.getEnd_address());
        total_bill.setText(journey.getBill());
        tv_salik.setText(journey.getSalik());
        tv_koi_fee.setText(journey.getCommission());
        tv_total_earned.setText(journey.getEarning());
        tv_fare.setText(journey.getFare());
        tv_promo.setText(journey.getDiscount());
        tv_tip.setText(journey.getTip());
    }
}
