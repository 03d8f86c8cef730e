/*
 * Collects static helpers the screens share: toasts and alert dialogs, intents for SMS, dialing,
 * URLs and map directions, a connectivity check, conversion of dates to and from the server's text
 * form, distance and time text, and a marker animation. No helper keeps state beyond constants,
 * and each date helper builds a new US-locale formatter on every call.
 */
package com.zalvivik.dubai.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KoiUtil {

    /**
     * The date format the server sends and expects.
     */
    private static final String KOI_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Animation length in milliseconds; each frame of animateMarkerTo moves by the elapsed time
     * divided by this value.
     */
    private static final long MARKER_ANIMATION_DURATION = 500;

    public static void showToastOnTop(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Places the toast at the top centre with no offset, instead of the default bottom
        // position.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static boolean isOnline() {
        // Uses the application context, so it works without an activity, but
        // KoiApplication.applicationContext must already be set.
        ConnectivityManager cm = (ConnectivityManager) KoiApplication.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline; a connected network does not mean the server will
        // answer.
        return info != null && info.isConnected();
    }

    public static void sendSms(Activity activity, String mobile) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile)));
    }

    public static void makeCall(Activity activity, String mobile) {
        // ACTION_DIAL only fills in the number in the dialer; it does not place the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
    }

    public static void openUrl(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void navigateToMap(Activity activity, LatLng from, LatLng to) {
        // Example: from (25.1, 55.2) to (25.3, 55.4) gives saddr=25.1,55.2&daddr=25.3,55.4.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + from.latitude + "," + from.longitude + "&daddr=" + to.latitude + "," + to.longitude)));
    }

    private static String format(String pattern, Date date) {
        // A new SimpleDateFormat on each call, because that class is not thread-safe; Locale.US
        // keeps the digits and AM/PM in English.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getKoiDateString(Date date) {
        return format(KOI_DATE_FORMAT, date);
    }

    /**
     * Returns null for null text (a journey not ended yet) or text not in the server format.
     */
    public static Date getDate(String dateString) {
        try {
            return dateString == null ? null : new SimpleDateFormat(KOI_DATE_FORMAT, Locale.US).parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getReverseDateString(Date date) {
        // hh together with a gives 12-hour time, so 14:05 shows as 02:05 PM.
        return format("dd-MM-yyyy hh:mm a", date);
    }

    public static String getCustomizedDateString(Date date) {
        return format("EEEE, dd MMMM", date);
    }

    public static String getCustomizedScheduledDate(Date date) {
        return format("dd MMM, hh:mm a", date);
    }

    public static String getTimeString(Date date) {
        // 12-hour time without AM/PM; getAmPm supplies that part separately.
        return format("hh:mm", date);
    }

    public static String getAmPm(Date date) {
        return format("a", date);
    }

    /**
     * In milliseconds.
     */
    public static long getTravelledTime(Date start, Date end) {
        // Both dates must be non-null; the result is negative when end comes before start.
        return end.getTime() - start.getTime();
    }

    public static String getTravelledTimeString(long timeInMillis) {
        // Integer division truncates: 119,999 ms gives 1 min, and anything under 60,000 ms gives 0
        // min.
        return (timeInMillis / 60000) + " min";
    }

    public static String calculateTravelledDistance(float distanceInMeters) {
        // Rounds to one decimal: 1,234 m gives 1.2 km.
        return String.format(Locale.US, "%.1f km", distanceInMeters / 1000);
    }

    public static float distanceInMeters(LatLng from, LatLng to) {
        // distanceBetween writes the metres into results[0]; a one-slot array asks for the
        // distance only, without bearings.
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    public static AlertDialog.Builder getTripAlertMessage(Context context, String message) {
        // Returns the builder without showing it, so callers can add buttons first.
        return new AlertDialog.Builder(context).setMessage(message);
    }

    public static void showGPSErrorMessage(Activity activity) {
        getTripAlertMessage(activity, activity.getString(R.string.alert_message_gps_not_enabled)).setPositiveButton(R.string.action_ok, null).show();
    }

    public static void showErrorMessage(Activity activity, KoiError error) {
        getTripAlertMessage(activity, error.getMessage()).setPositiveButton(R.string.action_ok, null).show();
    }

    /**
     * Moves the marker to the new position in small steps on the calling thread's looper.
     */
    public static void animateMarkerTo(final Marker marker, final double latitude, final double longitude) {
        // Must run on a thread with a Looper, or the Handler constructor throws.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        // The start point is captured once; every frame interpolates from it, not from the
        // marker's current position.
        final LatLng from = marker.getPosition();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The elapsed fraction of the 500 ms, capped at 1: after 250 ms it is 0.5, and the
                // accelerate-decelerate curve maps 0.5 to 0.5, so the marker sits halfway.
                float elapsed = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) MARKER_ANIMATION_DURATION);
                float t = interpolator.getInterpolation(elapsed);
                marker.setPosition(new LatLng(from.latitude + (latitude - from.latitude) * t, from.longitude + (longitude - from.longitude) * t));
                if (elapsed < 1f) {
                    // Reposts about every 16 ms until the fraction reaches 1; the last frame
                    // places the marker exactly on the target.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
