/*
 * Shows a driver's completed-ride history for one period and lets the driver drill into it.
 * onCreate reads the filter type, date and view type from the launching intent, and reading them
 * starts a rides-history request for that date. The response is parsed with Gson into a
 * KoiEarning, and populateView picks the day, week, months or month section by filter type to fill
 * the header and the list. Tapping a row opens journey details for a daily list, or
 * KoiEarningDetailActivity one level finer otherwise. The response handler writes into views that
 * initView finds, and initView runs only after the request has started, so the handler must run
 * after onCreate returns.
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

public class KoiCompletedRidesActivity extends KoiBaseActivity {

    /**
     * Filter codes reuse button resource IDs and are only compared for equality here, never used
     * to find views.
     */
    public static final int DAILY = R.id.btn_daily_completed_history;
    public static final int WEEKLY = R.id.btn_weekly_completed_history;
    public static final int MONTHLY = R.id.btn_monthly_completed_history;
    public static final int WEEKS_IN_MONTH = 125;
    /**
     * Extra keys hold the same strings that KoiEarningDetailActivity reads, so the drill-down
     * intents built here line up with its getValueFromIntent.
     */
    public static final String FILTER_TYPE = "filterType";
    public static final String FILTER_DATE = "filterDate";
    public static final String VIEW_TYPE  = "viewType";



    private TextView tv_driver_name;
    private TextView tv_total_ride;
    private TextView tv_total_earned;
    private TextView tv_date;
    private ListView earningListView;
    private String filterDate;
    /**
     * filterType starts as the intent extra (0 if absent) and may be rewritten by populateView;
     * ViewType is only passed to the adapter and forwarded to the next screen.
     */
    private int filterType, ViewType;

    KoiEarningHistorysAdapter koiEarningHistorysAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mHideSlider = true;
        mHideOnlineToggle = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koi_completed_rides);
        getValueFromIntent();
        updateActionBarTitle();
        hideGPSNotAvailableMessage();


        initView();
    }

    private void initView() {
        tv_total_earned = (TextView) findViewById(R.id.tv_total_earned_completed);
        tv_date = (TextView) findViewById(R.id.tv_date_completed);
        earningListView = (ListView) findViewById(R.id.earningListview);
    }

    private void getValueFromIntent() {
        filterType = getIntent().getIntExtra(FILTER_TYPE, 0);
        filterDate = getIntent().getStringExtra(FILTER_DATE);
        ViewType = getIntent().getIntExtra(VIEW_TYPE, 0);

        // The request uses filterDate as read just above; a missing extra passes it through as
        // null.
        callCompletedRidesHistoryApi();
    }

    public void updateActionBarTitle() {

        if (mTitleTv != null) {

            mTitleTv.setText("KOI");
            mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
    }

    private void callCompletedRidesHistoryApi() {
        showProgressBar();
        // Rides history for the logged-in driver; the handler dismisses the progress bar first,
        // then fills the screen or shows the error message as a toast.
        KoiAPIManager.getRidesHistory(KoiApplication.getLoggedInDriver().getId(), filterDate, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonObject) {
                Log.d("APP", "KOI getRidesHistory " + jsonObject);
                dismissProgressDialog();
                if (error == null) {
                    // Stays null when the response has no "data" object, and populateView then
                    // leaves the screen untouched.
                    KoiEarning koiEarningHistory = null;
                    try {
                        JSONObject earningDetails = jsonObject.getJSONObject("data");
                        Gson gson = new Gson();
                        koiEarningHistory = gson.fromJson(earningDetails.toString(), KoiEarning.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    populateView(koiEarningHistory);
                } else {
                    KoiUtil.showToastOnTop(KoiCompletedRidesActivity.this, error.getMessage());
                }
            }
        });

    }

    private void populateView(KoiEarning koiEarningHistory) {

        if (koiEarningHistory != null) {
            // Each branch gives the same section to the header and its entries to the list; a
            // missing section hides the total and hands the adapter null.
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
            else
            {
                // Any unrecognised type, including 0, is pinned to WEEKS_IN_MONTH, so the click
                // handler and getNextFinerFilterType later see the same value that chose this list.
                filterType = WEEKS_IN_MONTH;
                setValuesToView(koiEarningHistory.getMonth());
                setValuesToListView(koiEarningHistory.getMonth() != null ? koiEarningHistory.getMonth().getEntries() : null);
            }
        }
    }

    private void setValuesToView(KoiEarningSubModel koiEarningSubModel) {

        // With no section the total is hidden, but tv_date keeps whatever text it already had.
        if (koiEarningSubModel == null) {
            tv_total_earned.setVisibility(View.GONE);
        } else {
            tv_total_earned.setVisibility(View.VISIBLE);

            tv_date.setText(koiEarningSubModel.getLabel());

            tv_total_earned.setText(getString(R.string.total_earned) + ": " + koiEarningSubModel.getEarning());
        }
    }

    private void setValuesToListView(ArrayList<KoiEarningSubModel> earningArray) {
        // A new adapter and listener are made on every response; the listener reads filterType at
        // tap time, so it sees any value populateView pinned.
        koiEarningHistorysAdapter = new KoiEarningHistorysAdapter(this, earningArray, ViewType);

        earningListView.setAdapter(koiEarningHistorysAdapter);

        earningListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KoiEarningSubModel koiEarningSubModel = koiEarningHistorysAdapter.getItem(position);

                // Rows whose fare is exactly the string "AED 0" ignore taps; a null fare still
                // counts as tappable.
                if (koiEarningSubModel != null && (koiEarningSubModel.getFare() == null || !koiEarningSubModel.getFare().equals("AED 0"))) {

                    String date = "";

                    // A week row inside a month is opened by its end date, every other row by its
                    // start date.
                    if (filterType == WEEKS_IN_MONTH) {
                        date = koiEarningSubModel.getEnd_date();
                    } else {
                        date = koiEarningSubModel.getStart_date();
                    }
                    if (filterType == DAILY){
                        Intent fareDetailIntent = new Intent(KoiCompletedRidesActivity.this, KoiJourneyDetailsActivity.class);
                        // A null request id sends 0; a non-numeric one makes Integer.parseInt
                        // throw NumberFormatException.
                        fareDetailIntent.putExtra("journey_id", koiEarningSubModel.getRequest_id() != null ? Integer.parseInt(koiEarningSubModel.getRequest_id()) : 0);
                        startActivity(fareDetailIntent);
                    }
                    else
                    {
                        Intent fareDetailIntent = new Intent(KoiCompletedRidesActivity.this, KoiEarningDetailActivity.class);
                        fareDetailIntent.putExtra(FILTER_DATE, date);
                        // Trace: a tap in a MONTHLY list sends
                        // KoiEarningDetailActivity.WEEKS_IN_MONTH (125), which that screen answers
                        // with fare history and its month section; a tap in a WEEKLY list sends
                        // its DAILY.
                        fareDetailIntent.putExtra(FILTER_TYPE, getNextFinerFilterType(filterType));
                        fareDetailIntent.putExtra(VIEW_TYPE, ViewType);
                        startActivity(fareDetailIntent);
                    }

                }

            }
        });
    }

    /**
     * Steps one level finer: MONTHLY -> WEEKS_IN_MONTH -> WEEKLY -> DAILY. Anything else gives 0.
     * The result goes to KoiEarningDetailActivity, so it is given in that activity's constants.
     */
    private int getNextFinerFilterType(int currentFilter) {
        int newFilter = 0;

        if (currentFilter == MONTHLY){
            newFilter = KoiEarningDetailActivity.WEEKS_IN_MONTH;
        }
        else if (currentFilter == WEEKS_IN_MONTH){
            newFilter = KoiEarningDetailActivity.WEEKLY;
        }
        else if (currentFilter == WEEKLY){
            newFilter = KoiEarningDetailActivity.DAILY;
        }
        return newFilter;
    }
}
