package com.zalvivik.dubai;

import android.Manifest;
import android.os.Looper;

import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.models.ZalviVik;
import com.zalvivik.dubai.stub.KoiBackendStub;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;

import com.firebase.client.Firebase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app tests share: the backend stand-in (one per JVM, its data loaded afresh for each
 * test), waiting for the main looper, a logged-in driver and the main screen.
 */
public final class KoiTestSupport {

    public static final String MOBILE = "0501234567";
    public static final String PASSWORD = "koi123";

    private KoiTestSupport() {
    }

    /** Starts the backend stand-in with fresh data on the port the app is pointed at. */
    public static synchronized void startBackend() throws Exception {
        String url = System.getProperty("koi.api.url");
        if (url != null) {
            KoiBackendStub.stop();
        }
        String base = KoiBackendStub.start(url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        System.setProperty("koi.api.url", base);
        KoiApplication.setLoggedInDriver(null);
        KoiMainActivity.runningInstance = null;
    }

    /**
     * Runs the main looper until the condition holds and no backend call is under way or
     * unanswered, for at most ten seconds: a screen is left only once its answers have arrived.
     * It returns only 10 ms after it was called or last ran the looper, with the looper idle, so a
     * call that an idle pool thread has been handed but has not yet started is not missed.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        ThreadPoolExecutor calls = ReflectionHelpers.getStaticField(KoiAPIManager.class, "EXECUTOR");
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Thread.sleep(10);
            if (calls.getActiveCount() == 0 && calls.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle() && condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A place in the app's Firebase database, to write what the dispatcher would write. */
    public static Firebase firebase(String path) {
        return new Firebase(System.getProperty("koi.firebase.url")).child(path);
    }

    /** The stand-in's row of a table (as in its data file) whose key has the value, or null. */
    public static JSONObject serverRow(String table, String key, int value) throws Exception {
        JSONArray rows = new JSONObject(String.valueOf((Object) ReflectionHelpers.getStaticField(KoiBackendStub.class, "db"))).getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt(key) == value) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    public static JSONObject serverRequest(int id) throws Exception {
        return serverRow("requests", "id", id);
    }

    /** Logs the driver in at the stand-in and saves it as the login screen does. */
    public static ZalviVik logIn(String mobile, String password) throws Exception {
        final JSONObject[] response = new JSONObject[1];
        final KoiError[] failure = new KoiError[1];
        KoiAPIManager.login(mobile, password, "FCM@test", new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonObject) {
                failure[0] = error;
                response[0] = jsonObject == null ? new JSONObject() : jsonObject;
            }
        });
        waitFor(() -> response[0] != null);
        assertNull(failure[0]);
        ZalviVik driver = new ZalviVik(response[0]);
        KoiPersistenceStoreUtil.saveDriver(driver);
        KoiApplication.setLoggedInDriver(driver);
        // The login screen saves the version name; without it the main screen signs the driver out.
        KoiPersistenceStoreUtil.saveVersionName(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName);
        return driver;
    }

    /** The main screen of a logged-in driver, with the location permission granted and its map ready. */
    public static ActivityController<KoiMainActivity> startMain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<KoiMainActivity> controller = Robolectric.buildActivity(KoiMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
