/*
 * Feeds a list of label/value rows built from KoiEarningSubModel items. Each row shows the item's
 * label, and the value depends on the viewType fixed at construction. For TRIP_HISTORY it shows
 * total rides when that text is non-empty, and otherwise the fare. Every other view type shows the
 * fare. Rows are recycled, with a ViewHolder stored in each view's tag.
 */
package com.zalvivik.dubai.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.fragments.KoiEarningHistoryFragment;
import com.zalvivik.dubai.models.KoiEarningSubModel;

import java.util.ArrayList;

public class KoiEarningHistorysAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<KoiEarningSubModel> earningArray;
    private int viewType;

    public interface ScheduledTripsListener {
        void onItemClicked(int position);
    }

    public KoiEarningHistorysAdapter(Context context, ArrayList<KoiEarningSubModel> array, int viewType) {
        mContext = context;
        earningArray = array;
        this.viewType = viewType;
    }

    @Override
    public int getCount() {
        // A null list reports 0 rows, so getView is never asked for a row and getItem's null
        // result is never dereferenced.
        return earningArray != null ? earningArray.size() : 0;
    }

    @Override
    public KoiEarningSubModel getItem(int i) {
        return earningArray != null ? earningArray.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Views are inflated only when no recycled view is offered; the holder cached in the tag
        // saves repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.earning_history_cell, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.tv_label = (TextView) convertView.findViewById(R.id.tv_label);
            viewHolder.tv_label_value = (TextView) convertView.findViewById(R.id.tv_label_value);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv_label.setText(getItem(position).getLabel());

        Log.d("APP","V2 ADAPTER HISTORY "+viewType);
        Log.d("APP","V2 ADAPTER HISTORY  KoiEarningHistoryFragment.TRIP_HISTORY 542");

        // Example: total_rides "12" shows "12". A null or "" total_rides falls back to the fare.
        if(viewType == KoiEarningHistoryFragment.TRIP_HISTORY) {
            if(getItem(position).getTotal_rides() != null && getItem(position).getTotal_rides().length()>0) {
                viewHolder.tv_label_value.setText(getItem(position).getTotal_rides());
            } else {
                viewHolder.tv_label_value.setText(getItem(position).getFare());
            }

        }else{
            viewHolder.tv_label_value.setText(getItem(position).getFare());
        }

        return convertView;
    }



    static class ViewHolder {
        TextView tv_label_value;
        TextView tv_label;
    }

}
