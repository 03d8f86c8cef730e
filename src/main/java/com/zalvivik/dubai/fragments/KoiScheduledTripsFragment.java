/*
 * Shows a driver either a list of scheduled trips or a summary of completed rides for a day, week
 * or month, switched by header buttons. Data is not loaded here: it asks the host activity to
 * fetch it, and the activity calls back onFetchedScheduledTrips or onFetchedCompletedRidesHistory.
 * The highlighted button is kept in selectedView, and its id decides which earning period
 * populateView shows and which filter is sent to the earning detail screen. The total-rides button
 * opens that screen only when the displayed period has at least one ride.
 */
package com.zalvivik.dubai.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiEarningDetailActivity;
import com.zalvivik.dubai.adapters.KoiScheduledTripsAdapter;
import com.zalvivik.dubai.models.KoiCalendarEvent;
import com.zalvivik.dubai.models.KoiEarning;
import com.zalvivik.dubai.models.KoiEarningSubModel;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.utils.KoiViewUtil;

import java.util.ArrayList;
import java.util.Date;

public class KoiScheduledTripsFragment extends KoiBaseFragment implements AdapterView.OnItemClickListener, KoiScheduledTripsAdapter.ScheduledTripsListener, View.OnClickListener {

    /**
     * Sent as the "viewType" extra when opening KoiEarningDetailActivity from the total-rides
     * button.
     */
    public static final int TRIP_HISTORY = 542;
    private ListView mTripsLv;
    private TextView mNoScheduledRidesTv;

    private ArrayList<KoiTrip> mScheduledTrips;
    private KoiScheduledTripsAdapter mAdapter;

    private Button btn_completed_history, btn_scheduled_history, btn_daily_completed_trips, btn_weekly_completed_trips, btn_monthly_completed_trips, btn_trip_total_ride;
    private TextView scheduledRidesTv, tv_date;
    /**
     * Currently highlighted header button. Its id picks the period shown from koiEarning and
     * becomes the "filterType" extra.
     */
    private View selectedView;
    /**
     * Last earning result received; it stays across period switches, and while it is null
     * populateView only moves the highlight.
     */
    KoiEarning koiEarning;
    /**
     * Only stored and logged in this file; the detail intent uses TRIP_HISTORY instead.
     */
    private int viewType;
    /**
     * Ride count of the period last written by setValueToView, 0 when the count was null; it gates
     * the detail screen.
     */
    private int totalRide;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_scheduled_trips, container, false);
        mTripsLv = (ListView) mView.findViewById(R.id.lv_trips);
        mNoScheduledRidesTv = (TextView) mView.findViewById(R.id.tv_no_scheduled_trips);
        scheduledRidesTv = (TextView) mView.findViewById(R.id.tv_placeholder_enter_details);
        initViews();
        Log.d("APP","V2 SCHEDULED TRIPS FRAGMENT");
        return mView;
    }

    private void initViews() {
        mView.findViewById(R.id.btn_scheduled_history).setOnClickListener(this);

        btn_scheduled_history = (Button) mView.findViewById(R.id.btn_scheduled_history);
        btn_completed_history = (Button) mView.findViewById(R.id.btn_completed_history);
        btn_daily_completed_trips = (Button) mView.findViewById(R.id.btn_daily_completed_trips);
        btn_weekly_completed_trips = (Button) mView.findViewById(R.id.btn_weekly_completed_trips);
        btn_monthly_completed_trips = (Button) mView.findViewById(R.id.btn_monthly_completed_trips);
        btn_scheduled_history.setOnClickListener(this);
        btn_completed_history.setOnClickListener(this);
        btn_daily_completed_trips.setOnClickListener(this);
        btn_weekly_completed_trips.setOnClickListener(this);
        btn_monthly_completed_trips.setOnClickListener(this);
        // The date label and total-rides button are made visible only in completed mode by
        // onClick.
        tv_date = (TextView) mView.findViewById(R.id.tv_date_completed);
        btn_trip_total_ride = (Button) mView.findViewById(R.id.btn_trip_total_ride_completed);
        btn_trip_total_ride.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scheduled trips are the initial mode; the list arrives later through
        // onFetchedScheduledTrips.
        fetchScheduledTrips();
    }

    /**
     * A null or empty trip list shows the no-rides placeholder. The adapter is built anew for the
     * list just fetched.
     */
    private void refreshAdapter() {
        if (mScheduledTrips != null && mScheduledTrips.size() > 0)
            KoiViewUtil.setViewVisible(mNoScheduledRidesTv, false);
        else
            KoiViewUtil.setViewVisible(mNoScheduledRidesTv, true);
        // Passing this as listener routes row actions back to onItemClicked.
        mAdapter = new KoiScheduledTripsAdapter(getAttachedActivity(), mScheduledTrips, this);
        mTripsLv.setAdapter(mAdapter);
        mTripsLv.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    private void fetchScheduledTrips(){
        mView.findViewById(R.id.btn_completed_history).setSelected(false);
        getAttachedActivity().fetchScheduledTrips(this);
    }

    /**
     * Callback from the host activity. After rebuilding the list it highlights the scheduled
     * button; populateView has no case for that id, so no earning values are written.
     */
    public void onFetchedScheduledTrips(ArrayList<KoiTrip> scheduledTrips) {
        mScheduledTrips = scheduledTrips;
        refreshAdapter();
        populateView(mView.findViewById(R.id.btn_scheduled_history));
    }

    private void fetchEarningHistory(){
        mView.findViewById(R.id.btn_completed_history).setSelected(true);
        getAttachedActivity().fetchCompletedRidesHistory(this);
    }

    /**
     * A null result is ignored and keeps the previous earning and selection. Otherwise the view is
     * redrawn for selectedView, which onClick set before starting the fetch.
     */
    public void onFetchedCompletedRidesHistory(KoiEarning koiEarning) {
        if (koiEarning != null) {
            Log.d("APP", "KOI COMPLETED RIDES " + koiEarning.getDay());
            this.koiEarning = koiEarning;
            populateView(selectedView);
        }

    }

    /**
     * Moves the highlight to view, then shows the matching period. The completed-history button
     * and the daily button both show the day figures.
     */
    private void populateView(View view) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        view.setSelected(true);
        selectedView = view;
        if (koiEarning != null) {
            switch (view.getId()) {
                case R.id.btn_completed_history:
                    setValueToView(koiEarning.getDay());
                    break;
                case R.id.btn_daily_completed_trips:
                    setValueToView(koiEarning.getDay());
                    break;
                case R.id.btn_weekly_completed_trips:
                    setValueToView(koiEarning.getWeek());
                    break;
                case R.id.btn_monthly_completed_trips:
                    setValueToView(koiEarning.getMonths());
                    break;
            }
        }
    }

    private void setValueToView(KoiEarningSubModel earningDetails) {
        if (earningDetails != null) {
            Log.d("APP", "KOI COMPLETED RIDES earningDetails " + earningDetails.getLabel());

            // The count arrives as text, for example "12" becomes 12; a null count gives 0, and
            // non-numeric text makes parseInt throw NumberFormatException.
            totalRide = earningDetails.getTotal_rides() != null ? Integer.parseInt(earningDetails.getTotal_rides()) : 0;

            if (earningDetails.getLabel() != null) {
                tv_date.setText(earningDetails.getLabel());
                Log.d("APP", "KOI COMPLETED RIDES earningDetails " + earningDetails.getLabel());
            }

            if(earningDetails.getTotal_rides() != null){
                // For example a count of "12" shows the total_rides string followed by " 12".
                btn_trip_total_ride.setText(getString(R.string.total_rides)+" "+earningDetails.getTotal_rides());
            }
        }
    }




    /**
     * Taps on a list row do nothing here; row actions reach this fragment through onItemClicked
     * from the adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }





    /**
     * Position is read as decimal text: text containing "111" anywhere is a confirm request, and
     * anything else is a plain list index whose trip is opened through the activity.
     */
    @Override
    public void onItemClicked(int position) {
        String positionText = Integer.toString(position);
        Log.d("APP","TRIP CONFIRMED position " +positionText);

        // Positions containing "111" carry a confirm request; the list index follows the prefix
        if (positionText.contains("111")) {
            Log.d("APP","TRIP CONFIRMED onItemClicked " +position);
            // Drops the first three characters, for example 1113 gives "3", which is then parsed
            // as the index into mScheduledTrips.
            String pos = positionText.substring(3, positionText.length());
            Log.d("APP","TRIP CONFIRMED pos " +pos);
            KoiTrip trip = mScheduledTrips.get(Integer.parseInt(pos));
            if (trip != null) {
                KoiCalendarEvent event = new KoiCalendarEvent(trip);
                if (event != null) {
                    // The trip's request id is sent with status code 6, and this fragment is
                    // passed as the callback.
                    getAttachedActivity().confirmTrip(event.getRequestId(), 6, this);
                }
            }
        } else {
            KoiTrip trip = mScheduledTrips.get(position);
            if (trip != null) {
                KoiCalendarEvent event = new KoiCalendarEvent(trip);
                if (event != null) {
                    getAttachedActivity().onClickedScheduledEvent(event);
                }
            }

        }
    }

    /**
     * The checks are separate ifs, not else-ifs, so one click can match more than one of them.
     */
    @Override
    public void onClick(View v) {
        if (v == btn_completed_history) {

            mView.findViewById(R.id.bar_completed_trips).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.completed_trips).setVisibility(View.GONE);
            mView.findViewById(R.id.tv_date_completed).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_trip_total_ride_completed).setVisibility(View.VISIBLE);
            scheduledRidesTv.setText("COMPLETED RIDES");


            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            // Reassigning v makes the daily-button check below match too, so it sets the highlight
            // again and calls fetchEarningHistory a second time.
            v = btn_daily_completed_trips;
            v.setSelected(true);
            selectedView = v;
            fetchEarningHistory();
        }
        if (v == btn_scheduled_history) {

            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            v.setSelected(true);
            selectedView = v;

            // Hides the completed-rides bar, date and total, and shows the scheduled-trips area,
            // the reverse of the completed branch above.
            mView.findViewById(R.id.bar_completed_trips).setVisibility(View.GONE);
            mView.findViewById(R.id.completed_trips).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.tv_date_completed).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_trip_total_ride_completed).setVisibility(View.GONE);
            scheduledRidesTv.setText("SCHEDULED RIDE");
            fetchScheduledTrips();

        }

        if (v == btn_daily_completed_trips) {

            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            v.setSelected(true);
            selectedView = v;
            fetchEarningHistory();

        }
        if (v == btn_weekly_completed_trips) {

            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            v.setSelected(true);
            selectedView = v;
            fetchEarningHistory();

        }
        if (v == btn_monthly_completed_trips) {

            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            v.setSelected(true);
            selectedView = v;
            fetchEarningHistory();

        }

        if(v == btn_trip_total_ride){
          // A positive total comes only from setValueToView, which is reached through populateView
          // after selectedView was set, so selectedView is non-null here.
          if(totalRide > 0){

              Log.d("APP", "KOI FILTER TYPE "+ selectedView.getId());
              Log.d("APP", "KOI FILTER VIEW "+ getViewType());
              // The filter date is always today's date, formatted as yyyy-MM-dd, not the label
              // shown for the period.
              String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
              Intent fareDetailIntent = new Intent(getActivity(), KoiEarningDetailActivity.class);
              fareDetailIntent.putExtra("filterDate", date);
              fareDetailIntent.putExtra("filterType", selectedView.getId());
              fareDetailIntent.putExtra("viewType", TRIP_HISTORY);
              startActivity(fareDetailIntent);

          }
        }
    }
}
