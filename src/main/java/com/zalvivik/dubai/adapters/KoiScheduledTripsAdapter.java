/*
 * Binds scheduled trips to contact cards. Each card shows the time, client name, pickup and
 * drop-off, email and reference, and has call, SMS, open and confirm buttons. Click listeners are
 * attached once, when a view is inflated. They read either a position or a phone number from the
 * button's tag, and getView rewrites those tags on every bind, so recycled cards act on the trip
 * currently shown. The listener receives a plain position for an open click, and the position with
 * "111" put in front of it for a confirm click. Labelled fields are styled with spans: a muted
 * label, then a bold value.
 */
package com.zalvivik.dubai.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.models.KoiTraveller;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.utils.KoiCustomFont;
import com.zalvivik.dubai.utils.KoiCustomTypefaceSpan;
import com.zalvivik.dubai.utils.KoiUtil;
import com.zalvivik.dubai.utils.KoiViewUtil;

import java.util.ArrayList;

public class KoiScheduledTripsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list is held by reference, not copied, so changes to it show up on the next
     * bind.
     */
    private ArrayList<KoiTrip> mScheduledTrips;
    /**
     * May be null; open and confirm clicks are then ignored.
     */
    private ScheduledTripsListener mListener;

    public interface ScheduledTripsListener {
        void onItemClicked(int position);
    }

    public KoiScheduledTripsAdapter(Context context, ArrayList<KoiTrip> trips, ScheduledTripsListener listener) {
        mContext = context;
        mScheduledTrips = trips;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mScheduledTrips != null ? mScheduledTrips.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mScheduledTrips != null ? mScheduledTrips.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Ids come from each trip's own id; with a null list every id is 0.
        return mScheduledTrips != null ? mScheduledTrips.get(i).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_contact_client, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.tripTimeTv = (TextView) convertView.findViewById(R.id.tv_scheduled_time);
            // Visibility is set only at inflation, since this block runs once per created view.
            KoiViewUtil.setViewVisible(viewHolder.tripTimeTv, true);

            viewHolder.clientNameTv = (TextView) convertView.findViewById(R.id.tv_client_name);
            viewHolder.clientAddressTv = (TextView) convertView.findViewById(R.id.tv_client_address);
            viewHolder.clientAddressDropoffTv = (TextView) convertView.findViewById(R.id.tv_client_address_dropoff);
            viewHolder.clientEmailTv = (TextView) convertView.findViewById(R.id.tv_client_email);
            viewHolder.clientReferenceTv =  (TextView) convertView.findViewById(R.id.tv_client_reference);

            viewHolder.callBtn = (Button) convertView.findViewById(R.id.btn_call);
            viewHolder.smsBtn = (Button) convertView.findViewById(R.id.btn_sms);

            viewHolder.callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the traveller's mobile, set in getView. The context must be an
                    // Activity, or this cast throws a ClassCastException.
                    KoiUtil.makeCall((Activity) mContext, (String) v.getTag());
                }
            });
            viewHolder.smsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KoiUtil.sendSms((Activity) mContext, (String) v.getTag());
                }
            });

            viewHolder.tripTimeDetailTv = (TextView) convertView.findViewById(R.id.tv_scheduled_time_full_time);
            viewHolder.callConfirm = (Button) convertView.findViewById(R.id.btn_confirm_ride_action);


            KoiViewUtil.setViewVisible(viewHolder.tripTimeDetailTv, true);

            viewHolder.cellBtn = (Button) convertView.findViewById(R.id.btn_cell);
            KoiViewUtil.setViewVisible(viewHolder.cellBtn, true);
            viewHolder.cellBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The tag is the position as text, for example "3", which is passed on as
                        // 3.
                        mListener.onItemClicked(Integer.parseInt((String) v.getTag()));
                    }
                }
            });

            viewHolder.callConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {

                        // "111" prefix marks a confirm action for the listener
                        String pos = "111"+v.getTag();

                        Log.d("APP","TRIP CONFIRMED TAG "+pos );
                        Log.d("APP","TRIP CONFIRMED TAG and POS "+ Integer.parseInt(pos) );
                        mListener.onItemClicked(Integer.parseInt(pos));
                    }
                }
            });

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        KoiTrip trip = mScheduledTrips.get(position);

        Log.d("APP","KOI SCHEDULED TRIP confirmed"+trip.getConfirmed());

        // A confirmed value of 0 shows the confirm button, and any other value hides it. Both
        // branches set visibility, because a recycled card may carry the previous trip's state.
        if(trip.getConfirmed()==0){
            viewHolder.callConfirm.setVisibility(View.VISIBLE);
        } else {
            viewHolder.callConfirm.setVisibility(View.GONE);
        }

        // The traveller is used without a null check, so every trip needs one.
        KoiTraveller traveller = trip.getTraveller();

        // The tags are refreshed on each bind, so the listeners attached at inflation always see
        // this row's position and phone number.
        viewHolder.cellBtn.setTag(position+"");
        viewHolder.callConfirm.setTag(position+"");
        viewHolder.callBtn.setTag(traveller.getMobile());
        viewHolder.smsBtn.setTag(traveller.getMobile());
        // There is no else branch, so with a null date this view keeps the text it showed for
        // whatever trip last used the card.
        if (trip.getScheduledDate() != null) {
            viewHolder.tripTimeTv.setText(KoiUtil.getCustomizedScheduledDate(trip.getScheduledDate()));
        }
        viewHolder.clientNameTv.setText(traveller.getFullName());
        if (trip.getStartAddress() != null) {
            // Example: with a placeholder P and address "Mall", the text is "P Mall" and indexOf
            // gives 2. Bold and the custom typeface cover 2 to 6, and the secondary colour covers
            // 0 to 2, the label and its space. indexOf finds the first match, so an address that
            // also occurs inside the placeholder would shift the spans there.
            String fromPlaceHolder = mContext.getResources().getString(R.string.placeholder_address_from);
            String from = trip.getStartAddress().getCombinedAddress();
            String fromToAddress = fromPlaceHolder + " " + from;
            SpannableString fromAddressSpannable = new SpannableString(fromToAddress);
            fromAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), fromToAddress.indexOf(from) , fromToAddress.indexOf(from) + from.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Typeface typeface = KoiCustomFont.fromString("helvetica_bold").asTypeface(mContext);
            fromAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typeface), fromToAddress.indexOf(from) , fromToAddress.indexOf(from) + from.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            fromAddressSpannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_color_sec)), 0, fromToAddress.indexOf(from), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.clientAddressTv.setText(fromAddressSpannable, TextView.BufferType.NORMAL);
        } else {
            // Cleared explicitly so a recycled card does not keep the previous trip's pickup
            // address.
            viewHolder.clientAddressTv.setText("");
        }
        if (trip.getDropOff() != null) {
            String toPlaceHolder = mContext.getResources().getString(R.string.placeholder_address_to);
            // The drop-off is a plain string, unlike the pickup, which is an address object
            // combined into one string.
            String to = trip.getDropOff();
            String toToAddress = toPlaceHolder + " " + to;
            SpannableString toAddressSpannable = new SpannableString(toToAddress);
            toAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), toToAddress.indexOf(to) , toToAddress.indexOf(to) + to.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Typeface typefaceTo = KoiCustomFont.fromString("helvetica_bold").asTypeface(mContext);
            toAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typefaceTo), toToAddress.indexOf(to) , toToAddress.indexOf(to) + to.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            toAddressSpannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_color_sec)), 0, toToAddress.indexOf(to), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.clientAddressDropoffTv.setText(toAddressSpannable, TextView.BufferType.NORMAL);
        } else {
            viewHolder.clientAddressDropoffTv.setText("");
        }

        // Email and reference below follow the same label-plus-bold-value span pattern as the
        // addresses.
        if (traveller.getEmail() != null) {
            String emailHolder = mContext.getResources().getString(R.string.hint_email);
            String email = traveller.getEmail();
            String emailAddress = emailHolder + " " + email;
            SpannableString emailAddressSpannable = new SpannableString(emailAddress);
            emailAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), emailAddress.indexOf(email) , emailAddress.indexOf(email) + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Typeface typefaceEmail = KoiCustomFont.fromString("helvetica_bold").asTypeface(mContext);
            emailAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typefaceEmail), emailAddress.indexOf(email) , emailAddress.indexOf(email) + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emailAddressSpannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_color_sec)), 0, emailAddress.indexOf(email), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.clientEmailTv.setText(emailAddressSpannable, TextView.BufferType.NORMAL);
        } else {
            viewHolder.clientEmailTv.setText("");
        }

        if (trip.getReference() != null) {
            String referenceHolder = mContext.getResources().getString(R.string.hint_reference);
            String reference = trip.getReference();
            String referenceAddress = referenceHolder + " " + reference;
            SpannableString referenceAddressSpannable = new SpannableString(referenceAddress);
            referenceAddressSpannable.setSpan(new StyleSpan(Typeface.BOLD), referenceAddress.indexOf(reference) , referenceAddress.indexOf(reference) + reference.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Typeface typefaceReference = KoiCustomFont.fromString("helvetica_bold").asTypeface(mContext);
            referenceAddressSpannable.setSpan(new KoiCustomTypefaceSpan(typefaceReference), referenceAddress.indexOf(reference) , referenceAddress.indexOf(reference) + reference.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            referenceAddressSpannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_color_sec)), 0, referenceAddress.indexOf(reference), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.clientReferenceTv.setText(referenceAddressSpannable, TextView.BufferType.NORMAL);
        } else {
            viewHolder.clientReferenceTv.setText("");
        }
        // Unlike tripTimeTv, this runs without a null check on the date, so a null date is handled
        // by whatever KoiUtil.getReverseDateString does with it.
        viewHolder.tripTimeDetailTv.setText(KoiUtil.getReverseDateString(trip.getScheduledDate()));
        return convertView;
    }



    /**
     * One holder exists per inflated card and is kept in its tag, so lookups and click listeners
     * are set up only once per view.
     */
    static class ViewHolder {
        TextView tripTimeTv;
        TextView tripTimeDetailTv;
        TextView clientNameTv;
        TextView clientAddressTv;
        TextView clientAddressDropoffTv;
        TextView clientEmailTv;
        TextView clientReferenceTv;
        Button callBtn;
        Button smsBtn;
        Button cellBtn;
        Button callConfirm;
    }

}
