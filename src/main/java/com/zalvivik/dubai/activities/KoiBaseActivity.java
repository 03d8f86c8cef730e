/*
 * Base activity that the app's screens extend: it builds a custom action bar, keeps one plain
 * fragment per container plus one slide-up back-stack fragment, and owns a shared progress dialog.
 * On create it binds a connectivity receiver (kept until destroy), registers the device for cloud
 * messaging when Play services are present, and reports the screen name. On each resume it binds a
 * GPS receiver (kept until pause) and asks the backend whether a newer app version exists.
 * Subclasses set the mHide* flags before calling super.onCreate, since the action bar is built
 * there, and override the empty receiver callbacks to react to events.
 */
package com.zalvivik.dubai.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.fragments.KoiBaseFragment;
import com.zalvivik.dubai.fragments.KoiReminderFragment;
import com.zalvivik.dubai.fragments.KoiTripSummaryFragment;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.managers.KoiTrackingManager;
import com.zalvivik.dubai.receivers.KoiCalendarEventReceiver;
import com.zalvivik.dubai.receivers.KoiConnectivityReceiver;
import com.zalvivik.dubai.receivers.KoiGPSProviderReceiver;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiUtil;
import com.zalvivik.dubai.utils.KoiViewUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KoiBaseActivity extends AppCompatActivity implements KoiConnectivityReceiver.KoiConnectivityListener,KoiGPSProviderReceiver.KoiGPSProviderListener, KoiCalendarEventReceiver.KoiCalendarEventListener {

    /**
     * The connectivity receiver lives from onCreate to onDestroy and the GPS one from onResume to
     * onPause; a fresh instance is made on every bind.
     */
    KoiConnectivityReceiver mConnectivityReceiver;
    KoiGPSProviderReceiver mGPSProviderReceiver;
    KoiCalendarEventReceiver mCalendarEventReceiver;

    /**
     * Action bar views stay null unless customizeActionBar ran, i.e. a user was logged in and the
     * activity has a support action bar.
     */
    TextView mTitleTv;
    TextView mGPSAlertTv;
    TextView mOnlineStatusTV;
    ImageButton mBackBtn;
    ImageButton mSlideBtn;
    ImageButton mNavigationBtn;
    Switch mOnlineSwitch;
    /**
     * Kept so that checkForUpdate and the update alert never open a second dialog while this one
     * is still showing.
     */
    AlertDialog currentDialog;

    /**
     * Preference key for the versionCode saved next to the registration ID; a mismatch forces a
     * fresh registration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;
    protected final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Cloud messaging registration ID; an empty string means none is cached for this app version.
     */
    String regid;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Read only inside customizeActionBar during onCreate, so a subclass sets them before
     * super.onCreate; true hides the matching view.
     */
    boolean mHideSlider;
    boolean mHideTitle;
    boolean mHideOnlineToggle;

    /**
     * mCurrentFragment is the plain fragment shown in a container; mCurrentStackedFragment is the
     * one added to the back stack and consulted by onBackPressed.
     */
    KoiBaseFragment mCurrentFragment;
    KoiBaseFragment mCurrentStackedFragment;
    Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, R.anim.activity_enter);
        // The custom action bar shows the driver's type string, so it is only built for a
        // logged-in user; otherwise all its view fields stay null.
        if (KoiApplication.isUserLoggedIn()) {
            customizeActionBar();
        }

        getDeviceToken();

        KoiTrackingManager.sendScreenName(getScreenName());

        bindConnectivityReceiver();
    }

    /**
     * Shows an alert whose OK button opens url; setCancelable(false) stops the back key from
     * dismissing it. Nothing happens while currentDialog is still showing.
     */
    private void showUpdateAlertWithString(final String url) {
        if (currentDialog == null || !(currentDialog.isShowing())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.alert_please_update_your_application));
            dialog.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KoiUtil.openUrl(url, KoiBaseActivity.this);
                }
            });
            dialog.setCancelable(false);
            currentDialog = dialog.show();
        }
    }

    /**
     * Sends the installed versionName to the backend. When the reply has data.update equal to
     * "true" in any letter case and a non-blank data.url, it shows the update alert on the UI
     * thread. A blank versionName skips the request; a missing package, an error reply or a
     * malformed body shows nothing.
     */
    private void checkForUpdate() {
        if (currentDialog == null || !(currentDialog.isShowing())) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = info.versionName;
                if (version != null && version.trim().length() > 0) {
                    showProgressBar();
                    KoiAPIManager.checkForUpdatedVersion(version, new KoiAPIManager.KoiApiHandler() {
                        @Override
                        public void onResponseReceived(KoiError error, JSONObject jsonObject) {
                            // Dismissed before the reply is inspected, so the progress dialog
                            // closes on both success and error.
                            dismissProgressDialog();
                            if (error == null) {
                                try {
                                    JSONObject updateData = jsonObject.getJSONObject("data");
                                    if (updateData.has("update")) {
                                        String updateValue = updateData.getString("update");
                                        if (updateValue != null && updateValue.trim().length() > 0) {
                                            if (updateValue.equalsIgnoreCase("true")) {
                                                final String urlString = updateData.getString("url");
                                                if (urlString != null && urlString.trim().length() > 0) {
                                                    // The callback may not run on the UI thread, so the
                                                    // alert is posted there.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showUpdateAlertWithString(urlString);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }

                                } catch (JSONException je) {
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checked in onResume: while it equals 2 the update check is skipped. It starts at 0, so by
     * default the check runs on every resume.
     */
    int backgroundStatus;
    @Override
    protected void onResume() {
        super.onResume();
        if (backgroundStatus!=2) {
            checkForUpdate();
        }
        // Paired with the unbind in onPause, so GPS provider changes reach the activity only while
        // it is in the foreground.
        bindGPSProviderReceiver();
    }
    @Override
    protected void onPause() {
        unbindGPSProviderReceiver();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindConnectivityReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a reminder fragment is stacked and its action has not yet been
        // performed.
        if (mCurrentStackedFragment==null||!(mCurrentStackedFragment instanceof KoiReminderFragment)||((KoiReminderFragment)mCurrentStackedFragment).isActionPerformed()) {
            // Back is also swallowed on the main screen while a trip exists and the trip summary
            // is stacked. Otherwise the stacked fragment is popped, and only with an empty back
            // stack does the activity close with the exit animation.
            if (this instanceof KoiMainActivity && ((KoiMainActivity) this).getTrip() != null && mCurrentStackedFragment != null && mCurrentStackedFragment instanceof KoiTripSummaryFragment) {
            } else if (getFragmentManager().getBackStackEntryCount() > 0) {
                removeFragmentFromStack();
            } else {
                super.onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, R.anim.activity_exit);
            }
        }
    }

    /**
     * Replaces the default action bar with the custom layout and keeps references to its views;
     * with no support action bar it returns early and leaves them null.
     */
    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar==null) {
            return;
        }

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.action_bar, null);
        mTitleTv = (TextView) v.findViewById(R.id.tv_action_bar_title);
        mGPSAlertTv = (TextView) v.findViewById(R.id.tv_gps_alert);
        mSlideBtn = (ImageButton) v.findViewById(R.id.btn_slider);
        mNavigationBtn = (ImageButton) v.findViewById(R.id.btn_navigation);
        mBackBtn = (ImageButton) v.findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow follows the same rules as the hardware back key.
                onBackPressed();
            }
        });
        mOnlineSwitch = (Switch) v.findViewById(R.id.switch_online);
        mOnlineStatusTV = (TextView) v.findViewById(R.id.tv_online_status);
        KoiViewUtil.setViewVisible(mTitleTv,KoiApplication.isUserLoggedIn());

        if (KoiApplication.isUserLoggedIn()) {
            // The title is the logged-in driver's type string, not the screen name.
            mTitleTv.setText(KoiApplication.getLoggedInDriver().getKoiTypeString());
        }

        // Visibility comes from the subclass flags that were set before super.onCreate.
        KoiViewUtil.setViewVisible(mSlideBtn,!mHideSlider);
        KoiViewUtil.setViewVisible(mOnlineSwitch,!mHideOnlineToggle);
        KoiViewUtil.setViewVisible( mOnlineStatusTV,!mHideOnlineToggle);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The support action bar hosts the custom view inside a Toolbar; zeroing its content
        // insets lets the view span the full width instead of starting after the default inset.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        }

    protected void navigateToActivityClass(Class<?> activityClass, boolean finishSelf) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
        if (finishSelf) {
            finish();
        }
    }

    /**
     * Clears whatever is in containerId first, so only this fragment sits there, then adds it
     * without a back-stack entry. commitAllowingStateLoss lets this run after state is saved, at
     * the cost of losing the change if the activity is recreated.
     */
    protected void showFragmentInContainer(KoiBaseFragment fragment, int containerId) {
        removeExistingFragmentFromContainer(containerId);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(containerId, fragment);
        ft.commitAllowingStateLoss();

        mCurrentFragment = fragment;
    }

    protected void removeExistingFragmentFromContainer(int containerId) {
        android.app.Fragment fragment = getFragmentManager().findFragmentById(containerId);
        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }

        // Reset even when the container was empty, since any tracked fragment is no longer valid
        // after a removal.
        mCurrentFragment = null;
    }

    /**
     * Pops the current top back-stack entry first, so the new stacked fragment replaces the
     * previous one instead of piling on top. The class name serves as both tag and back-stack
     * name.
     */
    protected void addFragmentToBackStackInContainer(KoiBaseFragment fragment, int containerId) {
        removeFragmentFromStack();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.fragment_slide_up, R.animator.fragment_slide_down, R.animator.fragment_slide_up, R.animator.fragment_slide_down);
        ft.add(containerId, fragment, fragment.getClass().getName());
        ft.addToBackStack(fragment.getClass().getName());
        ft.commitAllowingStateLoss();

        mCurrentStackedFragment = fragment;
    }

    /**
     * Pops the top back-stack entry; if popBackStack throws, the tracked stacked fragment is
     * removed directly instead. Either way the back button is then hidden, which also re-evaluates
     * the online switch. Does nothing when the back stack is empty.
     */
    protected void removeFragmentFromStack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            try {
                getFragmentManager().popBackStack();
                mCurrentStackedFragment = null;
            } catch (Exception e){
                if (mCurrentStackedFragment != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(mCurrentStackedFragment);
                    ft.commitAllowingStateLoss();

                    mCurrentStackedFragment = null;
                }
            }
            setBackButtonVisible(false);
        }
    }

    /**
     * Posted to the UI thread so that API callbacks can call it; the dialog is created once and
     * reused until dismissProgressDialog clears it.
     */
    protected void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new Dialog(KoiBaseActivity.this, R.style.koi_dialog_style);
                }
                mProgressDialog.setContentView(R.layout.progress_layout);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }

    /**
     * Exceptions from dismiss are swallowed; nulling the field makes the next showProgressBar
     * build a fresh dialog.
     */
    protected void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    private void bindConnectivityReceiver() {
        mConnectivityReceiver = new KoiConnectivityReceiver();
        mConnectivityReceiver.bind(this,this);
    }

    private void unbindConnectivityReceiver() {
        if (mConnectivityReceiver != null) {
            mConnectivityReceiver.unbind(this);
        }
    }

    private void bindGPSProviderReceiver() {
        mGPSProviderReceiver = new KoiGPSProviderReceiver();
        mGPSProviderReceiver.bind(this,this);
    }

    private void unbindGPSProviderReceiver() {
        if (mGPSProviderReceiver != null) {
            mGPSProviderReceiver.unbind(this);
        }
    }

    private void bindCalendarEventReceiver() {
        mCalendarEventReceiver = new KoiCalendarEventReceiver();
        mCalendarEventReceiver.bind(this,this);
    }

    private void unbindCalendarEventReceiver() {
    }

    /**
     * Shows or hides the back button and ties the online switch and status label to it: both
     * appear only when the back button is hidden and the switch is checked. Example: visible false
     * with the switch checked shows them; visible true, or an unchecked switch, hides them.
     */
    protected void setBackButtonVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KoiViewUtil.setViewVisible(mBackBtn,visible);
                boolean showOnlineSwitch = false;
                if(visible==false&&isOnline()){
                    showOnlineSwitch = true;
                }
                KoiViewUtil.setViewVisible(mOnlineSwitch, showOnlineSwitch);
                KoiViewUtil.setViewVisible(mOnlineStatusTV, showOnlineSwitch);
            }
        });

    }

    /**
     * On the UI thread runOnUiThread runs the posted work at once, so this first hides the switch
     * and status through setBackButtonVisible(true), then hides the back button as well.
     */
    protected void setBackButtonVisibleHidingBack() {
        setBackButtonVisible(true);
        KoiViewUtil.setViewVisible(mBackBtn,false);
    }

    /**
     * False when the action bar was never built, because the switch is then null.
     */
    protected boolean isOnline() {
        return (mOnlineSwitch != null && mOnlineSwitch.isChecked());
    }

    /**
     * The receiver callbacks do nothing in this class; subclasses override the ones they need.
     */
    @Override
    public void onNetworkAvailabilityChanged(boolean available) {}

    @Override
    public void onProviderChanged(boolean available) {}

    @Override
    public void onReceivedReminder(long eventID) {}

    /**
     * Needs Play services. A cached ID that is valid for the current app version is reused;
     * otherwise registration runs on a background thread.
     */
    private void getDeviceToken() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable problem shows the Play
     * services error dialog and an unrecoverable one closes the activity; both return false, so no
     * registration is attempted.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("TAG", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" when no ID is stored or when it was saved under another versionCode.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("TAG", "Registration not found.");
            return "";
        }
        // A registration ID stored under another app version is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("TAG", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences("aaa",
                Context.MODE_PRIVATE);
    }

    /**
     * Uses versionCode rather than versionName, so each new build number invalidates the cached
     * ID; a missing package is rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * gcm.register blocks on the network, so it runs in doInBackground. The ID is stored only
     * after register returns; an IOException leaves nothing stored, so the next onCreate tries
     * again. onPostExecute logs the result message on the UI thread.
     */
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(KoiBaseActivity.this);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";
                    sendRegistrationIdToBackend();

                    storeRegistrationId(KoiBaseActivity.this, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            private void sendRegistrationIdToBackend() {
            }

            @Override
            protected void onPostExecute(final Object result) {
                KoiUtil.log("Regn Id --->", "Regn Id===>" + result.toString());
            }

        }.execute(null, null, null);
    }

    /**
     * commit writes synchronously; it is called from doInBackground, off the UI thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        KoiUtil.log("TAG", "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Unlike the private overload, this returns null when nothing is stored and does not check the
     * app version.
     */
    public String getRegistrationId() {
        SharedPreferences preferences = getGCMPreferences(KoiBaseActivity.this);
        return preferences != null ? preferences.getString(PROPERTY_REG_ID, null) : "";
    }

    /**
     * The tracking name defaults to the runtime class's simple name, so each subclass reports its
     * own name without overriding.
     */
    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Does nothing when the action bar was not built.
     */
    protected void showGPSNotAvailableMessage() {
        if(mGPSAlertTv!=null){
            mGPSAlertTv.setVisibility(View.VISIBLE);
        }
    }

    protected void hideGPSNotAvailableMessage() {
        if(mGPSAlertTv!=null){
            mGPSAlertTv.setVisibility(View.GONE);
        }
    }
}
