/*
 * Shows the driver's earnings for a day, week or month. Once the view exists, it asks the host
 * activity to fetch the data. The activity calls back onFetchedEarningHistory, which shows the
 * daily figures, and the tab buttons then switch between the three subtotals. The total-rides
 * buttons open KoiEarningDetailActivity with today's date, the selected tab and the view type. In
 * TRIP_HISTORY mode the earnings container is hidden and the trip total-rides button is shown.
 */
package com.zalvivik.dubai.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiEarningDetailActivity;
import com.zalvivik.dubai.models.KoiEarning;
import com.zalvivik.dubai.models.KoiEarningSubModel;

import java.util.Date;

public class KoiEarningHistoryFragment extends KoiBaseFragment implements View.OnClickListener {

    /**
     * These view-type values are compared in populateView; any type other than TRIP_HISTORY shows
     * the full earnings layout.
     */
    public static final int EARNING_HISTORY = 123;
    public static final int TRIP_HISTORY = 542;

    /**
     * Holds the currently highlighted tab; its id is sent as the filter type when the detail
     * screen is opened.
     */
    private View selectedView;

    private ListView mTripsLv;
    private Button btn_total_ride;
    private TextView btn_trip_total_ride;

    /**
     * Set from the selected period's ride count; opening the detail screen is allowed only when it
     * is above zero.
     */
    private int totalRide;

    KoiEarning koiEarning;


    private TextView tv_date;
    private TextView tv_total_bill;
    private TextView tv_salik;
    private TextView tv_koi_fee;
    private TextView tv_total_earned;
    private TextView tv_fare;

    private int viewType;

    public int getViewType() {
        return viewType;
    }

    /**
     * The type is checked each time populateView runs, so it must be set before the fetched data
     * arrives to take effect.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.earning_history, container, false);
        initViews();
        Log.d("APP", "V2 EARNING HISTORY FRAGMENT");
        return mView;
    }

    private void initViews() {
        tv_date = (TextView) mView.findViewById(R.id.tv_date);
        tv_total_bill = (TextView) mView.findViewById(R.id.tv_total_bill);
        tv_salik = (TextView) mView.findViewById(R.id.tv_salik);
        tv_koi_fee = (TextView) mView.findViewById(R.id.tv_koi_fee);
        tv_total_earned = (TextView) mView.findViewById(R.id.tv_total_earned);
        tv_fare = (TextView) mView.findViewById(R.id.tv_fare);

        btn_total_ride = (Button) mView.findViewById(R.id.btn_total_ride);
        btn_trip_total_ride = (Button) mView.findViewById(R.id.btn_trip_total_ride);

        mView.findViewById(R.id.btn_monthly_history).setOnClickListener(this);
        mView.findViewById(R.id.btn_daily_history).setOnClickListener(this);
        mView.findViewById(R.id.btn_weekly_history).setOnClickListener(this);
        btn_total_ride.setOnClickListener(this);
        btn_trip_total_ride.setOnClickListener(this);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fetch starts only after the view exists, because the callback writes into views
        // found through mView.
        fetchEarningHistory();
    }

    private void fetchEarningHistory() {
        getAttachedActivity().fetchEarningHistory(this);
    }

    /**
     * A null result is ignored; a non-null one is stored and the daily tab is selected as the
     * default.
     */
    public void onFetchedEarningHistory(KoiEarning koiEarning) {
        if (koiEarning != null) {
            this.koiEarning = koiEarning;
            populateView(mView.findViewById(R.id.btn_daily_history));
        }
    }

    private void populateView(View view) {
        // In trip-history mode this hides the earnings figures and shows the second total-rides
        // button.
        if (TRIP_HISTORY == getViewType()) {
            mView.findViewById(R.id.earningContainer).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_trip_total_ride).setVisibility(View.VISIBLE);
        }

        // The previous tab is deselected so that only one tab stays highlighted.
        if (selectedView != null) {
            selectedView.setSelected(false);
        }

        view.setSelected(true);
        selectedView = view;

        // A tab pressed before the data arrives only changes the highlight.
        if (koiEarning != null) {
            switch (view.getId()) {
                case R.id.btn_daily_history:
                    setValueToView(koiEarning.getDay());
                    break;
                case R.id.btn_weekly_history:
                    setValueToView(koiEarning.getWeek());
                    break;

                case R.id.btn_monthly_history:
                    setValueToView(koiEarning.getMonths());
                    break;
            }
        }
    }

    private void setValueToView(KoiEarningSubModel earningDetails) {
        if (earningDetails != null) {

            // The ride count must be a numeric string, because parseInt throws on anything else;
            // "12" becomes 12, and a missing count becomes 0.
            totalRide = (earningDetails.getTotal_rides() != null) ? Integer.parseInt(earningDetails.getTotal_rides()) : 0;

            // Each field is written only when present, so a field missing from this period keeps
            // the text shown for the previous tab.
            if (earningDetails.getBill() != null) {
                tv_total_bill.setText(earningDetails.getBill());
            }

            if (earningDetails.getCommission() != null) {
                tv_koi_fee.setText(earningDetails.getCommission());
            }

            if (earningDetails.getEarning() != null) {
                tv_total_earned.setText(earningDetails.getEarning());
            }
            if (earningDetails.getFare() != null) {
                tv_fare.setText(earningDetails.getFare());
            }
            if (earningDetails.getSalik() != null) {
                tv_salik.setText(earningDetails.getSalik());
            }
            if (earningDetails.getLabel() != null) {
                tv_date.setText(earningDetails.getLabel());
            }
            if (earningDetails.getTotal_rides() != null) {
                // Both buttons get the same text, the total-rides label followed by the count, for
                // example " 12" after the label.
                btn_total_ride.setText(getString(R.string.total_rides) + " " + earningDetails.getTotal_rides());
                btn_trip_total_ride.setText(getString(R.string.total_rides) + " " + earningDetails.getTotal_rides());
            }

            if (earningDetails.getBill() != null) {
                tv_total_bill.setText(earningDetails.getBill());
            }

            if (earningDetails.getBill() != null) {
                tv_total_bill.setText(earningDetails.getBill());
            }



        }
    }

    @Override
    public void onClick(View v) {

        // The clicked view is matched by reference against the two total-rides buttons.
        if(v == btn_total_ride || v == btn_trip_total_ride){
            // With zero rides nothing opens; a positive count can only come from populateView,
            // which has already set selectedView.
            if(totalRide > 0){
                Log.d("APP","KOI FILTER VIEW earningHistory "+ getViewType());
                Log.d("APP","KOI FILTER TYPE earningHistory "+ selectedView.getId());

                // The filter date is the device's current day in year-month-day form.
                String date   = DateFormat.format("yyyy-MM-dd", new Date()).toString();

                Intent fareDetailIntent = new Intent(getActivity(), KoiEarningDetailActivity.class);
                fareDetailIntent.putExtra("filterDate",date);
                // The filter type is the raw view id of the selected tab, so the receiver has to
                // compare it with those same R.id values.
                fareDetailIntent.putExtra("filterType",selectedView.getId());
                fareDetailIntent.putExtra("viewType",getViewType());
                startActivity(fareDetailIntent);

            }
        }
        else{
            // Any other clicked view is one of the three period tabs.
            populateView(v);
        }
    }


}
