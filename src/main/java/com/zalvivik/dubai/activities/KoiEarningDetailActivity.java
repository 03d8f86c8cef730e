/*
 * Shows one period of either fare history or completed-ride history and reopens itself one level
 * finer each time a row is tapped. The filter type from the intent picks the family: the four
 * completed-ride codes call the rides-history endpoint, and every other value calls the
 * fare-history endpoint. Both responses are parsed with Gson into a KoiEarning, and populateView
 * picks the section and the matching list builder. populateView, both click listeners and
 * getNextFinerFilterType share filterType, so a value pinned in populateView also drives later
 * taps.
 */
package com.zalvivik.dubai.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.adapters.KoiEarningHistorysAdapter;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.models.KoiEarning;
import com.zalvivik.dubai.models.KoiEarningSubModel;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KoiEarningDetailActivity extends KoiBaseActivity {

    /**
     * Fare-history filter codes; they reuse button resource IDs and are only compared for
     * equality.
     */
    public static final int DAILY = R.id.btn_daily_history;
    public static final int WEEKLY = R.id.btn_weekly_history;
    public static final int MONTHLY = R.id.btn_monthly_history;
    public static final int DAILY_COMPLETED_RIDE = R.id.btn_daily_completed_trips;
    public static final int WEEKLY_COMPLETED_RIDE = R.id.btn_weekly_completed_trips;
    public static final int MONTHLY_COMPLETED_RIDE = R.id.btn_monthly_completed_trips;
    /**
     * WEEKS_IN_MONTH belongs to the fare family and WEEKS_COMPLETED_IN_MONTH to the completed
     * family, as getValueFromIntent and getNextFinerFilterType treat them.
     */
    public static final int WEEKS_IN_MONTH = 125;
    public static final int WEEKS_COMPLETED_IN_MONTH = 129;
    /**
     * KoiCompletedRidesActivity uses the same key strings when it launches this screen.
     */
    public static final String FILTER_TYPE = "filterType";
    public static final String VIEW_TYPE  = "viewType";
    public static final String FILTER_DATE = "filterDate";



    private TextView tv_driver_name;
    private TextView tv_total_ride;
    private TextView tv_total_earned;
    private TextView tv_date;
    private ListView earningListView;
    private String filterDate;
    /**
     * filterType comes from the intent and may be rewritten by populateView; ViewType is only
     * passed to the adapter and forwarded on drill-down.
     */
    private int filterType, ViewType;

    KoiEarningHistorysAdapter koiEarningHistorysAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mHideSlider = true;
        mHideOnlineToggle = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koi_earning_detail);
        getValueFromIntent();
        updateActionBarTitle();
        hideGPSNotAvailableMessage();

        Log.d("APP", "V2 EARNING DETAILS ACTIVITY");


        initView();
    }

    private void initView() {
        tv_driver_name = (TextView) findViewById(R.id.tv_driver_name);
        tv_total_ride = (TextView) findViewById(R.id.tv_total_ride);
        tv_total_earned = (TextView) findViewById(R.id.tv_total_earned);
        tv_date = (TextView) findViewById(R.id.tv_date);
        earningListView = (ListView) findViewById(R.id.earningListview);
        // The name header is set once here; the response handlers never change it.
        tv_driver_name.setText(KoiApplication.getLoggedInDriver().getFullName());
    }

    public void updateActionBarTitle() {

        if (mTitleTv != null) {

            mTitleTv.setText("KOI");
            mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
    }

    private void getValueFromIntent() {
        filterType = getIntent().getIntExtra(FILTER_TYPE, 0);
        filterDate = getIntent().getStringExtra(FILTER_DATE);
        ViewType = getIntent().getIntExtra(VIEW_TYPE, 0);

        // Only the four completed-ride codes take the rides endpoint. Any other value, including 0
        // when FILTER_TYPE is missing, takes the fare endpoint; for example, 125 sent from
        // KoiCompletedRidesActivity asks for fare history.
        if (filterType == DAILY_COMPLETED_RIDE || filterType == WEEKLY_COMPLETED_RIDE || filterType == MONTHLY_COMPLETED_RIDE || filterType == WEEKS_COMPLETED_IN_MONTH) {
            callCompletedRidesHistoryApi();
        }
        else {
            callFareHistoryApi();
        }
    }

    private void callFareHistoryApi() {
        showProgressBar();
        // Fare history for filterDate; the handler dismisses the progress bar before anything else
        // and shows a failed request as a toast.
        KoiAPIManager.getFareHistory(KoiApplication.getLoggedInDriver().getId(), filterDate, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonObject) {
                dismissProgressDialog();
                if (error == null) {
                    // Null when "data" is missing or is not an object, and populateView then
                    // leaves every view as it was.
                    KoiEarning koiEarningHistory = null;
                    try {
                        JSONObject earningDetails = jsonObject.getJSONObject("data");
                        Gson gson = new Gson();
                        Log.d("APP", "V2 GET_FATE_HISTORY "+earningDetails);
                        koiEarningHistory = gson.fromJson(earningDetails.toString(), KoiEarning.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    populateView(koiEarningHistory);
                } else {
                    KoiUtil.showToastOnTop(KoiEarningDetailActivity.this, error.getMessage());
                }
            }
        });

    }

    private void callCompletedRidesHistoryApi() {
        showProgressBar();
        // Follows the same flow as callFareHistoryApi but calls the rides endpoint; both end in
        // populateView, which branches on filterType rather than on which endpoint answered.
        KoiAPIManager.getRidesHistory(KoiApplication.getLoggedInDriver().getId(), filterDate, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonObject) {
                dismissProgressDialog();
                if (error == null) {
                    KoiEarning koiEarningHistory = null;
                    try {
                        JSONObject earningDetails = jsonObject.getJSONObject("data");
                        Gson gson = new Gson();
                        Log.d("APP", "V2 GET_RIDES_HISTORY "+earningDetails);
                        koiEarningHistory = gson.fromJson(earningDetails.toString(), KoiEarning.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    populateView(koiEarningHistory);
                } else {
                    KoiUtil.showToastOnTop(KoiEarningDetailActivity.this, error.getMessage());
                }
            }
        });

    }

    private void populateView(KoiEarning koiEarningHistory) {

        Log.d("APP", "V2 FILTER TYPE EARNING DETAILS "+filterType);

        // Fare codes use setValuesToListView and completed codes use setValuesToListViewCompleted;
        // each branch reads one section for the header and its entries for the list.
        if (koiEarningHistory != null) {
            if (filterType == DAILY) {
                setValuesToView(koiEarningHistory.getDay());
                setValuesToListView(koiEarningHistory.getDay() != null ? koiEarningHistory.getDay().getEntries() : null);

            }
            else if (filterType == WEEKLY) {
                setValuesToView(koiEarningHistory.getWeek());
                setValuesToListView(koiEarningHistory.getWeek() != null ? koiEarningHistory.getWeek().getEntries() : null);
            }
            else if (filterType == MONTHLY) {
                setValuesToView(koiEarningHistory.getMonths());
                setValuesToListView(koiEarningHistory.getMonths() != null ? koiEarningHistory.getMonths().getEntries() : null);
            }
            else if (filterType == DAILY_COMPLETED_RIDE){
                setValuesToView(koiEarningHistory.getDay());
                setValuesToListViewCompleted(koiEarningHistory.getDay() != null ? koiEarningHistory.getDay().getEntries() : null);
                // Hiding the total must come after setValuesToView, which makes tv_total_earned
                // visible whenever the section exists; otherwise completed-ride views would show
                // earnings.
                tv_total_earned.setVisibility(View.GONE);
            }
            else if (filterType == WEEKLY_COMPLETED_RIDE){
                setValuesToView(koiEarningHistory.getWeek());
                setValuesToListViewCompleted(koiEarningHistory.getWeek() != null ? koiEarningHistory.getWeek().getEntries() : null);
                tv_total_earned.setVisibility(View.GONE);
            }
            else if (filterType == MONTHLY_COMPLETED_RIDE){
                setValuesToView(koiEarningHistory.getMonths());
                setValuesToListViewCompleted(koiEarningHistory.getMonths() != null ? koiEarningHistory.getMonths().getEntries() : null);
                tv_total_earned.setVisibility(View.GONE);
            }
            else if (filterType == WEEKS_IN_MONTH) {
                filterType = WEEKS_IN_MONTH;
                setValuesToView(koiEarningHistory.getMonth());
                setValuesToListView(koiEarningHistory.getMonth() != null ? koiEarningHistory.getMonth().getEntries() : null);
            }
            else
            {
                // Every value not matched above ends here, including 0 from a missing extra, which
                // means a fare-history response too. It is pinned to WEEKS_COMPLETED_IN_MONTH so
                // that later taps and getNextFinerFilterType agree with the list shown.
                filterType = WEEKS_COMPLETED_IN_MONTH;
                setValuesToView(koiEarningHistory.getMonth());
                setValuesToListViewCompleted(koiEarningHistory.getMonth() != null ? koiEarningHistory.getMonth().getEntries() : null);
                tv_total_earned.setVisibility(View.GONE);
            }
        }
    }

    private void setValuesToView(KoiEarningSubModel koiEarningSubModel) {

        // A missing section hides both totals but leaves the driver name and any earlier date text
        // showing.
        if (koiEarningSubModel == null) {
            tv_total_ride.setVisibility(View.GONE);
            tv_total_earned.setVisibility(View.GONE);
        } else {
            tv_total_ride.setVisibility(View.VISIBLE);
            tv_total_earned.setVisibility(View.VISIBLE);

            tv_date.setText(koiEarningSubModel.getLabel());

            // Example: a section whose total_rides is 7 gives the total_rides string, a space,
            // then 7.
            tv_total_ride.setText(getString(R.string.total_rides) + " " + koiEarningSubModel.getTotal_rides());
            tv_total_earned.setText(getString(R.string.total_earned) + ": " + koiEarningSubModel.getEarning());
        }
    }

    private void setValuesToListViewCompleted(ArrayList<KoiEarningSubModel> earningArray) {
        Log.d("APP", "V2 setValuesToListViewCompleted "+filterType);
        // Each call makes a new adapter and replaces the listener; the listener reads filterType
        // at tap time.
        koiEarningHistorysAdapter = new KoiEarningHistorysAdapter(this, earningArray, ViewType);

        earningListView.setAdapter(koiEarningHistorysAdapter);

        earningListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KoiEarningSubModel koiEarningSubModel = koiEarningHistorysAdapter.getItem(position);

                // A row whose fare is exactly "AED 0" ignores taps; a null fare still opens the
                // next screen.
                if (koiEarningSubModel != null && (koiEarningSubModel.getFare() == null || !koiEarningSubModel.getFare().equals("AED 0"))) {

                    String date = "";

                    // End date for a week inside a month, start date otherwise; the chosen date
                    // becomes the next screen's FILTER_DATE.
                    if (filterType == WEEKS_COMPLETED_IN_MONTH) {
                        date = koiEarningSubModel.getEnd_date();
                    } else {
                        date = koiEarningSubModel.getStart_date();
                    }
                    // Daily completed-ride rows open KoiBookingDetailsActivity, while daily fare
                    // rows in setValuesToListView open KoiJourneyDetailsActivity.
                    if (filterType == DAILY_COMPLETED_RIDE){
                        Intent fareDetailIntent = new Intent(KoiEarningDetailActivity.this, KoiBookingDetailsActivity.class);
                        // A null request id sends 0; a non-numeric one makes Integer.parseInt
                        // throw NumberFormatException.
                        fareDetailIntent.putExtra("journey_id", koiEarningSubModel.getRequest_id() != null ? Integer.parseInt(koiEarningSubModel.getRequest_id()) : 0);
                        startActivity(fareDetailIntent);
                    }
                    else
                    {
                        Intent fareDetailIntent = new Intent(KoiEarningDetailActivity.this, KoiEarningDetailActivity.class);
                        fareDetailIntent.putExtra(FILTER_DATE, date);
                        // Trace: a tap in a MONTHLY_COMPLETED_RIDE list sends 129, whose new
                        // screen calls the rides endpoint and shows the month section; a tap there
                        // sends WEEKLY_COMPLETED_RIDE with that week's end date.
                        fareDetailIntent.putExtra(FILTER_TYPE, getNextFinerFilterType(filterType));
                        fareDetailIntent.putExtra(VIEW_TYPE, ViewType);
                        startActivity(fareDetailIntent);
                    }

                }

            }
        });
    }

    /**
     * Fare-family twin of setValuesToListViewCompleted; it differs only in the codes it tests and
     * the screen a daily row opens.
     */
    private void setValuesToListView(ArrayList<KoiEarningSubModel> earningArray) {
        koiEarningHistorysAdapter = new KoiEarningHistorysAdapter(this, earningArray, ViewType);

        earningListView.setAdapter(koiEarningHistorysAdapter);

        earningListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KoiEarningSubModel koiEarningSubModel = koiEarningHistorysAdapter.getItem(position);

                if (koiEarningSubModel != null && (koiEarningSubModel.getFare() == null || !koiEarningSubModel.getFare().equals("AED 0"))) {

                    String date = "";

                    if (filterType == WEEKS_IN_MONTH) {
                        date = koiEarningSubModel.getEnd_date();
                    } else {
                        date = koiEarningSubModel.getStart_date();
                    }
                    if (filterType == DAILY){
                        Intent fareDetailIntent = new Intent(KoiEarningDetailActivity.this, KoiJourneyDetailsActivity.class);
                        fareDetailIntent.putExtra("journey_id", koiEarningSubModel.getRequest_id() != null ? Integer.parseInt(koiEarningSubModel.getRequest_id()) : 0);
                        startActivity(fareDetailIntent);
                    }
                    else
                    {
                        Intent fareDetailIntent = new Intent(KoiEarningDetailActivity.this, KoiEarningDetailActivity.class);
                        fareDetailIntent.putExtra(FILTER_DATE, date);
                        // Trace: a tap in a MONTHLY list sends WEEKS_IN_MONTH (125), which reopens
                        // on the month section of fare history; a tap in a WEEKLY list sends
                        // DAILY, whose rows then open journey details.
                        fareDetailIntent.putExtra(FILTER_TYPE, getNextFinerFilterType(filterType));
                        fareDetailIntent.putExtra(VIEW_TYPE, ViewType);
                        startActivity(fareDetailIntent);
                    }

                }

            }
        });
    }

    /**
     * Two separate chains, one per family, each going month, then weeks in month, then week, then
     * day. The daily codes and any other value give 0, but both listeners send daily taps to a
     * details screen, so a daily code never reaches this method from them.
     */
    private int getNextFinerFilterType(int currentFilter) {
        int newFilter = 0;

        if (currentFilter == MONTHLY){
            newFilter = WEEKS_IN_MONTH;
        }
        else if (currentFilter == WEEKS_IN_MONTH){
            newFilter = WEEKLY;
        }
        else if (currentFilter == WEEKLY){
            newFilter = DAILY;
        }
        else if (currentFilter == MONTHLY_COMPLETED_RIDE){
            newFilter = WEEKS_COMPLETED_IN_MONTH;
        }
        else if (currentFilter == WEEKS_COMPLETED_IN_MONTH){
            newFilter = WEEKLY_COMPLETED_RIDE;
        }
        else if (currentFilter == WEEKLY_COMPLETED_RIDE){
            newFilter = DAILY_COMPLETED_RIDE;
        }
        return newFilter;
    }
}
