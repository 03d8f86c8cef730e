/*
 * Wraps each backend endpoint in a static method that names the path and its form fields, and
 * sends all of them through post. post checks connectivity, runs the request on a shared cached
 * thread pool, parses the JSON body and turns a failure or a non-200 meta code into a KoiError.
 * deliver then hands the error and the response to the handler on the main looper. Callers must
 * check the error first, because a failed call can still carry a response.
 */
package com.zalvivik.dubai.managers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.models.KoiAddress;
import com.zalvivik.dubai.models.KoiJourney;
import com.zalvivik.dubai.utils.KoiConstants;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backend calls: a form-encoded POST to BASE_URL/path on a worker thread. The handler gets the
 * whole response {"meta":{"code","message","server_time"},"data":...} on the main thread, with a
 * KoiError when the call fails or meta.code is not 200.
 */
public class KoiAPIManager {

    /**
     * Runs on the main thread, once per request. error is null only when meta.code was 200.
     * response is null when the device was offline or the body never parsed, but it can be set
     * together with an error.
     */
    public interface KoiApiHandler {
        void onResponseReceived(KoiError error, JSONObject jsonObject);
    }

    /**
     * The koi.api.url system property overrides the built-in base URL; it is read once, when the
     * class loads.
     */
    private static final String BASE_URL = System.getProperty("koi.api.url", KoiConstants.BASE_URL);
    /**
     * A cached pool starts a new thread when no idle one is available, so concurrent calls do not
     * wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void login(String mobile, String password, String deviceToken, KoiApiHandler handler) {
        post("driver/login", handler, "mobile", mobile, "password", password, "device_token", deviceToken);
    }

    public static void resetPassword(String email, KoiApiHandler handler) {
        post("driver/reset_password", handler, "email", email);
    }

    public static void checkForUpdatedVersion(String version, KoiApiHandler handler) {
        post("app/version", handler, "version", version);
    }

    public static void setDriverOnline(boolean online, KoiApiHandler handler) {
        // online is sent as 1 or 0, and the driver id is read from the logged-in driver at the
        // moment of the call.
        post("driver/status", handler, "driver_id", KoiApplication.getLoggedInDriver().getId(), "online", online ? 1 : 0);
    }

    public static void getRequestDetails(int requestId, KoiApiHandler handler) {
        post("request/details", handler, "request_id", requestId);
    }

    public static void sendResponseToRequest(int requestId, int driverId, int response, KoiApiHandler handler) {
        post("request/respond", handler, "request_id", requestId, "driver_id", driverId, "response", response);
    }

    public static void getEstimatedTimeToReachPassenger(int requestId, KoiApiHandler handler) {
        post("request/eta", handler, "request_id", requestId);
    }

    public static void tripConfirm(int requestId, int status, KoiApiHandler handler) {
        post("request/confirm", handler, "request_id", requestId, "status", status);
    }

    public static void updateScheduledTripAsStarted(int requestId, KoiApiHandler handler) {
        post("request/scheduled_start", handler, "request_id", requestId);
    }

    public static void getBookingsDetails(int requestId, KoiApiHandler handler) {
        post("request/booking", handler, "request_id", requestId);
    }

    public static void updateTripAsDriverArrived(int requestId, KoiApiHandler handler) {
        post("journey/arrived", handler, "request_id", requestId);
    }

    public static void updateTripAsStarted(int requestId, KoiApiHandler handler) {
        post("journey/start", handler, "request_id", requestId);
    }

    public static void updateTripAsCompleted(int requestId, KoiJourney journey, int distance, int duration, KoiApiHandler handler) {
        KoiAddress end = journey.getEndAddress();
        LatLng latLng = end.getLatLng();
        // lat and lng are sent as their decimal text, so 25.2 and 55.3 become lat=25.2&lng=55.3;
        // post leaves any null field, such as a missing street, out of the body.
        post("journey/complete", handler, "request_id", requestId, "distance", distance, "duration", duration,
                "path", journey.getPath(), "toll_gates", journey.getTollGatesPassed(), "end_location", end.getCombinedAddress(),
                "street", end.getStreet(), "area", end.getArea(), "city", end.getCity(), "country", end.getCountry(),
                "lat", latLng.latitude, "lng", latLng.longitude);
    }

    public static void cancelTrip(int requestId, String reason, KoiApiHandler handler) {
        post("journey/cancel", handler, "request_id", requestId, "reason", reason);
    }

    public static void getJourneyDetails(int requestId, KoiApiHandler handler) {
        post("journey/details", handler, "request_id", requestId);
    }

    public static void sendFeedback(int requestId, int rating, KoiApiHandler handler) {
        post("journey/feedback", handler, "request_id", requestId, "rating", rating);
    }

    public static void getDriverEarning(int requestId, KoiApiHandler handler) {
        post("journey/earning", handler, "request_id", requestId);
    }

    public static void getScheduledTrips(int driverId, KoiApiHandler handler) {
        post("driver/scheduled", handler, "driver_id", driverId);
    }

    public static void getEarningHistory(int driverId, String date, KoiApiHandler handler) {
        post("driver/earning_history", handler, "driver_id", driverId, "date", date);
    }

    public static void getRidesHistory(int driverId, String date, KoiApiHandler handler) {
        post("driver/rides_history", handler, "driver_id", driverId, "date", date);
    }

    public static void getFareHistory(int driverId, String date, KoiApiHandler handler) {
        post("driver/fare_history", handler, "driver_id", driverId, "date", date);
    }

    public static void getSurgePlaceList(KoiApiHandler handler) {
        // No fields are passed, so the POST body is empty.
        post("surge/areas", handler);
    }

    /**
     * Throws JSONException when meta is missing; post relies on this to report a malformed
     * response as a network error.
     */
    public static JSONObject getMetaObject(JSONObject response) throws JSONException {
        return response.getJSONObject("meta");
    }

    public static String getMetaMessage(JSONObject response) throws JSONException {
        return getMetaObject(response).getString("message");
    }

    /**
     * Builds a new error with the general network message; it is used both when the device is
     * offline and for any failed request.
     */
    public static KoiError getNoNetworkError() {
        return new KoiError(KoiError.KOI_GENERAL_NETWORK_ERROR_MESSAGE);
    }

    /**
     * params are name, value pairs; a null value is left out.
     */
    private static void post(final String path, final KoiApiHandler handler, final Object... params) {
        // The offline check runs on the caller's thread, but its error still goes through deliver,
        // so the handler is always called later on the main thread.
        if (!KoiUtil.isOnline()) {
            deliver(handler, getNoNetworkError(), null);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                KoiError error = null;
                JSONObject response = null;
                try {
                    StringBuilder body = new StringBuilder();
                    // params must alternate name and value; an odd count throws
                    // ArrayIndexOutOfBoundsException here, which is caught and reported as a
                    // network error.
                    for (int i = 0; i < params.length; i += 2) {
                        if (params[i + 1] != null) {
                            // Names are appended as they are and values are URL-encoded:
                            // (request_id, 7, reason, "no show") gives
                            // request_id=7&reason=no+show. The & goes only before the second and
                            // later pairs, so a skipped null leaves no stray separator.
                            body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=')
                                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/" + path).openConnection();
                    // setDoOutput makes the request a POST that carries the body written below.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Status 400 and above is read from the error stream, so the body of a server
                    // error is still parsed for its meta message.
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // The \A delimiter makes next() return the whole stream as one token; an empty
                    // body throws NoSuchElementException, which is reported as a network error.
                    response = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                    JSONObject meta = getMetaObject(response);
                    // The body parsed but meta.code is not 200: the server's message becomes the
                    // error, and response stays set for the handler.
                    if (meta.getInt("code") != 200) {
                        error = new KoiError(meta.getString("message"));
                    }
                } catch (Exception e) {
                    Log.d("APP", "KOI API " + path + " " + e);
                    // Every exception, JSON or I/O, becomes the same general network error; only
                    // the debug log keeps the cause.
                    error = getNoNetworkError();
                }
                deliver(handler, error, response);
            }
        });
    }

    private static void deliver(final KoiApiHandler handler, final KoiError error, final JSONObject response) {
        // Each delivery creates a Handler on the main looper, so the callback runs on the UI
        // thread whichever thread calls deliver.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onResponseReceived(error, response);
            }
        });
    }
}
