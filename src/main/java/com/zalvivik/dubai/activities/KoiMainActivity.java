package com.zalvivik.dubai.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.fragments.KoiBaseFragment;
import com.zalvivik.dubai.fragments.KoiCancelTripFragment;
import com.zalvivik.dubai.fragments.KoiContactClientFragment;
import com.zalvivik.dubai.fragments.KoiEarningHistoryFragment;
import com.zalvivik.dubai.fragments.KoiHeatMapFragment;
import com.zalvivik.dubai.fragments.KoiOfflineFragment;
import com.zalvivik.dubai.fragments.KoiReminderFragment;
import com.zalvivik.dubai.fragments.KoiScheduledTripsFragment;
import com.zalvivik.dubai.fragments.KoiTripCancelledByPassengerFragment;
import com.zalvivik.dubai.fragments.KoiTripFragment;
import com.zalvivik.dubai.fragments.KoiTripSummaryFragment;
import com.zalvivik.dubai.fragments.KoiWaitingForRequestFragment;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.managers.KoiFireBaseManager;
import com.zalvivik.dubai.managers.KoiLocationManager;
import com.zalvivik.dubai.managers.KoiTrackingManager;
import com.zalvivik.dubai.models.KoiAddress;
import com.zalvivik.dubai.models.KoiCalendarEvent;
import com.zalvivik.dubai.models.KoiEarning;
import com.zalvivik.dubai.models.KoiJourney;
import com.zalvivik.dubai.models.KoiSurgeAreas;
import com.zalvivik.dubai.models.KoiTollGateTracker;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.tasks.KoiPlacesParserTask;
import com.zalvivik.dubai.tasks.KoiReverseGeoCodingTask;
import com.zalvivik.dubai.utils.KoiCalendarUtil;
import com.zalvivik.dubai.utils.KoiConstants;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiParseUtil;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;
import com.zalvivik.dubai.utils.KoiUtil;
import com.zalvivik.dubai.utils.KoiViewUtil;
import com.zalvivik.dubai.views.KoiCircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KoiMainActivity extends KoiBaseActivity implements KoiLocationManager.KoiLocationListener, KoiFireBaseManager.KoiFireBaseListener, KoiPlacesParserTask.KoiPlacesParserTaskListener, CompoundButton.OnCheckedChangeListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {
    /**
     * Zoom used the first time the camera centres on the driver marker and every time it centres
     * on the pickup marker; other driver moves keep the current zoom unless asked.
     */
    private static final float MAP_DEFAULT_ZOOM = 15.0f;
    /**
     * How far the content behind the open side menu fades, passed to SlidingMenu.setFadeDegree.
     */
    private static final float SLIDE_MENU_FADE_DEGREE = 0.35f;
    /**
     * Edge margin passed to SlidingMenu.setTouchmodeMarginThreshold for starting a swipe.
     */
    private static final int SLIDE_MENU_MARGIN_THRESHOLD = 30;
    /**
     * Latitude and longitude limits of the three ground overlays built in addGroundOverlay;
     * MAX_LONGITUDE_DEGREE / 2 is integer division giving 90.
     */
    private static final int MAX_LATITUDE_DEGREE = 85;
    private static final int MAX_LONGITUDE_DEGREE = 180;
    /**
     * Id shared by the trip request and the reminder notifications, so a newer one replaces the
     * older one and cancelNotification or an accept or reject clears either.
     */
    private static final int NOTIFICATION_ID = 22;
    /**
     * Id of the ongoing online or offline notification; showOfflineNotification cancels and
     * re-posts it under this id on every change, and clearOfflineNotification removes it.
     */
    private static final int OFFLINE_NOTIFICATION_ID = 88;
    /**
     * Set by the first onStatusChanged that gets past the repeat check; until then a status equal
     * to the stored one is still fully handled, so the screen is set up at least once.
     */
    private boolean mInitialStatusChangeHappened;
    /**
     * To show whether application is in foreground or not
     */
    private boolean mVisible = false;

    /**
     * Media Player which plays the sound for request
     */
    MediaPlayer mMediaPlayer;

    private TextView mProfileNameTv;
    private TextView mProfileVehicleTv;
    private KoiCircleImageView mProfileImageIv;

    /**
     * Boolean extra that marks a launch intent as a scheduled trip reminder; onCreate then
     * rebuilds a KoiCalendarEvent from the intent and treats it as a reached scheduled time.
     */
    public static final String SCHEDULED_TRIP_REQUEST_REMINDER_KEY = "scheduled_trip_reminder";

    /**
     * Holds reference to marker displaying current location of driver.
     */
    private Marker mCurrentPositionMarker;

    /**
     * Holds reference to marker displaying current location of traveller.
     */
    private Marker mTravellerPosition;

    private SlidingMenu mSlideMenu;
    private Switch mSlideMenuOnlineSwitch;
    private TextView mSlideMenuOnlineStatusTv;
    private RelativeLayout mSwitchDriverTypeLayout;
    private Switch mSlideMenuDriverTypeSwitch;
    private TextView mSlideMenuDriverTypeTv;

    private FrameLayout mPopupContentLayout;

    private GoogleMap mGoogleMap;

    /**
     * Set only after a logged-in onCreate and cleared in onDestroy, so it stays null while the
     * driver is sent to login and after the activity is destroyed.
     */
    public static KoiMainActivity runningInstance;
    /**
     * Trip fragment currently in the popup; removeFragmentFromPopupContainer resets it to null,
     * which makes the next showTripFragment build a fresh one.
     */
    private KoiTripFragment mTripFragment;
    /**
     * Current trip, filled by getRequestDetailsFromServer and cleared by finishTripAfterFeedback,
     * or by going offline when its status is still below TRIP_STATUS_NAVIGATED. Most screens and
     * map updates branch on its status.
     */
    private KoiTrip mTrip;


    /**
     * True from sending an accept until its reply arrives; onTimeLapsed skips the automatic reject
     * while it is set.
     */
    boolean hasAcceptedClicked;
    /**
     * Limits the request notification to one while the activity is hidden; onResume and every
     * onStatusChanged that handles a status other than 2 reset it.
     */
    boolean hasShownNotification;
    /**
     * Set when a lost network forces a status-1 driver offline; a later status 1 from Firebase
     * then puts the driver back online, unless the driver had gone offline by hand.
     */
    boolean goneOfflineBecauseOfNetwork;
    /**
     * True when the fetched trip is scheduled and its request is cancelled;
     * onNavigateToTripClicked then skips the server start, only clears the alarm, and resets the
     * flag.
     */
    private boolean mHasScheduledRequestCancelled;

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 111;
    /**
     * Repeating timer that refreshes the estimated time to reach the passenger; it is null
     * whenever it is not running, so startEstimatedArrivalUpdateTimer never starts a second one.
     */
    private Timer mEstimatedTimeUpdateTimer;
    /**
     * Created together with the activity, so timer ticks posted to it run on the main thread where
     * the views and mTrip are used.
     */
    private Handler mHandler = new Handler();
    /**
     * Together with mResumedCalendarEvent, holds a scheduled event reached while the activity was
     * hidden; onResume replays it once through onScheduledTimeReached and clears the flag.
     */
    private boolean mResumedFromCalendarEvent;
    private KoiCalendarEvent mResumedCalendarEvent;
    /**
     * Trip parsed by getDirecctionsDetails for navigation; once it is set, a started trip also
     * opens Google Maps navigation to its drop-off.
     */
    private KoiTrip tripToNavigate;


    /**
     * On create of MainActivity.
     * Requests the location permission if needed, otherwise loads the google map.
     *
     * @param savedInstanceState : the state saved for this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without fine location permission the map is not requested here;
        // onRequestPermissionsResult loads it and connects location only when the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }  else {
            ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
        appRunning();
        updateActionBarTitle();
        // A logged-out driver goes straight to the login screen, and none of the views, menu,
        // switches or listeners below are set up.
        if (!KoiApplication.isUserLoggedIn()) {
            navigateToLogin();
        } else {
            runningInstance = this;
            initViews();
            addSlidingMenu();
            addOnlineSwitchListeners();
            // A stored status of 4, which setDriverOnlineInServer stores after going offline,
            // takes the offline path; any other status takes the go-online path.
            // checkAndSetDriverOnlineInServer decides whether the server is called or only the
            // screen changes.
            if(mTrip==null&&KoiApplication.getLoggedInDriver().getStatus()== 4) {
                checkAndSetDriverOnlineInServer(false, false);
            }else{
                checkAndSetDriverOnlineInServer(true, false);
            }
            Bundle bundle = getIntent().getExtras();
            if (bundle!=null){
                Log.d("APP", "FCM EXTRAS"+ bundle);
            }
            // A reminder launch is handled here, before the Firebase and location listeners are
            // attached below.
            if (bundle != null) {
                boolean isReminder = bundle.getBoolean(SCHEDULED_TRIP_REQUEST_REMINDER_KEY, false);
                if (isReminder) {
                    onScheduledTimeReached(new KoiCalendarEvent(getIntent()));
                }
            }
            // The listener is set before addValueChangeListeners so the first Firebase callbacks
            // already reach this activity.
            KoiFireBaseManager.getSharedFireBaseManager().setListener(this);
            KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
            KoiLocationManager.getSharedLocationManager(this).setListener(this);
            // allows the activity to be displayed even when the device is show a lock screen.
            // also allows the screen to turnon and stay on when this activity is displayed.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // check version and logout if app needs fresh login
            checkVersionAndLogout();
            // A heatMap push extra opens the heat map path on a fresh launch as well, not only
            // when the activity already runs and gets onNewIntent.
            setUpPushAction(getIntent());
            if(FirebaseInstanceId.getInstance().getToken()!=null) {
                Log.d("FCM TOKEN MAIN: ", FirebaseInstanceId.getInstance().getToken());
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("APP", "FCM onNewIntent1" + intent);
        String intentType = intent.getStringExtra("intentType");
        String id = intent.getStringExtra("id");
        Log.d("APP", "FCM onNewIntent1 id "+ id);
        Log.d("APP", "FCM onNewIntent1 type "+ intentType);
        int requestStatus = 6;
        int requestId = 0;
        String confirm="";
        // Two push texts are recognised: one containing "New ride" confirms with status 6, one
        // containing "Cancelled" with status 5; anything else leaves confirm empty and goes to
        // setUpPushAction.
        if (intent != null &&  intent.getStringExtra("intentType") != null) {
            String type = intent.getStringExtra("intentType");
            Log.d("APP", "FCM INTENT" + type);
            if (type.contains("New ride")) {
                requestStatus = 6;
                Log.d("APP", "FCM INTENT indexOf" + type.indexOf("ride") + "5");
                // The id is cut from five characters after "ride" up to one character before
                // "starting"; for "New ride 42 starting" that is substring(9, 11), giving 42. A
                // text without those words makes substring or parseInt throw.
                requestId = Integer.parseInt(type.substring(type.indexOf("ride") + 5, type.indexOf("starting") - 1));
                confirm = "Confirm";
                Log.d("APP", "FCM INTENT EVENTID " + requestId);

            } else if (type.contains("Cancelled")) {
                requestStatus = 5;
                // Cancelled texts take the id from five characters after "ride" up to one
                // character before the first "on" in the text.
                requestId = Integer.parseInt(type.substring(type.indexOf("ride") + 5, type.indexOf("on") - 1));
                confirm = "Confirm";
            }
        }
        // A recognised push cancels its notification, sends the confirmation without waiting for
        // the reply, and stacks the scheduled trips list right away; the reply is only logged.
        if (confirm != "") {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(getIntent().getIntExtra("id", Integer.parseInt(id)));
            KoiAPIManager.tripConfirm(requestId, requestStatus, new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    if (error == null) {
                        Log.d("APP", "FCM INTENT CONFIRM" + data);
                    }
                }
            });
            showScheduledTripsFragment();
        }else{
            setUpPushAction(intent);
        }

        super.onNewIntent(intent);
    }

    /**
     * Only an intentType of "heatMap", ignoring case, is acted on; a null intent or any other type
     * leaves the screen as it is.
     */
    private void setUpPushAction(Intent intent){
        if (intent != null && intent.getStringExtra("intentType") != null) {
            if(intent.getStringExtra("intentType").equalsIgnoreCase("heatMap")) {
                showHeatMapFragment();
            }
        }
    }

    /**
     * Checks to see if the application is running or not
     *
     * @return : true if running, false otherwise
     */
    private boolean
    appRunning() {

        // Looks for a running process named after this package; an empty process list gives false.
        boolean isAppRunning = false;
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(this.getApplicationContext().getPackageName())) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    /**
     * Initialize views in the activity
     */
    private void initViews() {
        mPopupContentLayout = (FrameLayout) findViewById(R.id.layout_popup_content);

    }

    /**
     * This method adds listeners to the online switches both in action bar and also in sliding menu.
     * It switches between map and sliding menu based on button press in action bar
     */
    private void addOnlineSwitchListeners() {
        // Header listeners are attached only when the header slide button exists; the navigation
        // button reads the driver marker and mTrip's start address at click time, so both must
        // exist by then.
        if (mSlideBtn != null) {
            mOnlineSwitch.setOnCheckedChangeListener(this);
            mSlideBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSlideMenu.isMenuShowing()) {
                        mSlideMenu.showContent(true);
                    } else {
                        mSlideMenu.showMenu(true);
                    }
                }
            });
            mNavigationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KoiUtil.navigateToMap(KoiMainActivity.this, mCurrentPositionMarker.getPosition(), mTrip.getStartAddress().getLatLng());
                }
            });
        }
        if (mSlideMenuOnlineSwitch != null) {
            mSlideMenuOnlineSwitch.setOnCheckedChangeListener(this);
        }
    }

    /**
     * This method checks the version of application in Android manifest and compares with the saved version
     * If both is same then everything is fine, otherwise it tries to logout (clear data).
     */
    private void checkVersionAndLogout() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            String prevSavedVersionName = KoiPersistenceStoreUtil.getVersionName();
            // A first run with no saved version, or any change of version name compared ignoring
            // case, signs the driver out; the current name is saved afterwards either way, so the
            // sign-out happens once per version change.
            if (prevSavedVersionName == null || prevSavedVersionName.length() == 0 || !prevSavedVersionName.equalsIgnoreCase(versionName)) {
                onClickedSignOutButton(null);
            }
            KoiPersistenceStoreUtil.saveVersionName(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * When this method get triggered, the location updates are reconnected and the online state is refreshed
     */
    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
        KoiUtil.log("---debugging---", "resume");
        hasShownNotification = false;
        // A scheduled event that was reached while hidden is replayed once, now that the activity
        // is visible.
        if (mResumedFromCalendarEvent) {
            mResumedFromCalendarEvent = false;
            onScheduledTimeReached(mResumedCalendarEvent);
        }
        // Location updates are reconnected on every return to the screen; onLocationUpdateReceived
        // disconnects them again for a status-4 driver.
        KoiLocationManager.getSharedLocationManager(this).connect();
        // When isOnline() holds but the device has no network, a status-1 driver is set to 4 and
        // shown offline on screen without a server call; with network, the Firebase listeners are
        // added again.
        if (isOnline()) {
            if (!KoiUtil.isOnline()) {
                if (KoiApplication.getLoggedInDriver().getStatus() == 1) {
                    KoiApplication.getLoggedInDriver().setStatus(4);
                    setDriverAsOnline(false, false);
                }
            } else {
                KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
            }
        }
        if (!KoiLocationManager.isGpsEnabled(this)) {
            showGPSNotAvailableMessage();
        } else {
            hideGPSNotAvailableMessage();
        }

    }



    /**
     * Marks the activity as no longer visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mVisible = false;
    }

    /**
     * On activity destroyed.
     * Sets the instance as null, so that Application can be launched freshly.
     */
    @Override
    protected void onDestroy() {
        // Clears the static reference and stops the estimated-time timer so it posts no more work
        // for this activity.
        runningInstance = null;
        dismissProgressDialog();
        cancelTimer();
        super.onDestroy();
    }

    public void clearOfflineNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(OFFLINE_NOTIFICATION_ID);
    }

    /**
     * This method creates and initialize the sliding menu in the activity
     */
    private void addSlidingMenu() {
        // Builds the side menu and attaches it to the activity; its views are looked up only after
        // setMenu inflates the menu layout, which is why the profile and switch lookups follow it.
        mSlideMenu = new SlidingMenu(this);
        mSlideMenu.setMode(1);
        mSlideMenu.setTouchModeAbove(0);
        mSlideMenu.setShadowWidthRes(R.dimen.sliding_shadow_width);
        mSlideMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        mSlideMenu.setFadeDegree(SLIDE_MENU_FADE_DEGREE);
        mSlideMenu.attachToActivity(this, 0);
        mSlideMenu.setMenu(R.layout.sliding_menu);
        mSlideMenu.setTouchmodeMarginThreshold(SLIDE_MENU_MARGIN_THRESHOLD);
        mProfileNameTv = (TextView) findViewById(R.id.tv_profile_name);
        mProfileVehicleTv = (TextView) findViewById(R.id.tv_profile_vehicle);
        mProfileNameTv.setText(KoiApplication.getLoggedInDriver().getFullName());
        mProfileVehicleTv.setText(KoiApplication.getLoggedInDriver().getCar().getFullModel());
        mProfileImageIv = (KoiCircleImageView) findViewById(R.id.iv_profile_picture);
        KoiViewUtil.setImageUrlForImageView(mProfileImageIv, KoiApplication.getLoggedInDriver().getImageUrl());
        mSlideMenuOnlineSwitch = (Switch) findViewById(R.id.switch_online_slide_menu);
        mSlideMenuOnlineStatusTv = (TextView) findViewById(R.id.tv_online_status_sliding_menu);
        mSwitchDriverTypeLayout = (RelativeLayout) findViewById(R.id.layout_switch_driver_type);
        mSlideMenuDriverTypeSwitch = (Switch) findViewById(R.id.switch_driver_type);
        mSlideMenuDriverTypeTv = (TextView) findViewById(R.id.tv_switch_driver_type);
        // Checked maps to current type 1 and unchecked to 2; the track drawable and label are
        // swapped to match, the type is stored on the logged-in driver, and the title is
        // refreshed.
        mSlideMenuDriverTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int type = 2;
                if (isChecked) {
                    type = 1;
                }

                if (isChecked) {
                    mSlideMenuDriverTypeSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_checked));
                    mSlideMenuDriverTypeTv.setText(getString(R.string.sliding_menu_item_switch_use_32_and_18));
                } else {
                    mSlideMenuDriverTypeSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_not_checked));
                    mSlideMenuDriverTypeTv.setText(getString(R.string.sliding_menu_item_switch_use_32_only));
                }
                KoiApplication.getLoggedInDriver().setCurrentType(type);
                updateActionBarTitle();
            }
        });
        // The type switch is shown only for drivers whose type id is 2. Its checked state is set
        // after the listener, and setChecked runs the listener only when the state changes, which
        // here re-applies the stored type.
        if (KoiApplication.getLoggedInDriver().getKoiTypeId() != 2) {
            mSwitchDriverTypeLayout.setVisibility(View.GONE);
        } else {
            mSwitchDriverTypeLayout.setVisibility(View.VISIBLE);
            if (KoiApplication.getLoggedInDriver().getCurrentType() == 1) {
                mSlideMenuDriverTypeSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_checked));
                mSlideMenuDriverTypeTv.setText(getString(R.string.sliding_menu_item_switch_use_32_and_18));
            } else {
                mSlideMenuDriverTypeSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_not_checked));
                mSlideMenuDriverTypeTv.setText(getString(R.string.sliding_menu_item_switch_use_32_only));
            }
            mSlideMenuDriverTypeSwitch.setChecked(KoiApplication.getLoggedInDriver().getCurrentType() == 1);
        }
    }

    /**
     * Changes the bottom padding of google map so that, it won't get hidden behind other views.
     *
     * @param padding : padding value to apply
     */
    private void changeMapPadding(int padding) {
        // Keeps a fixed top padding of 100 pixels and the given bottom padding, then re-centres
        // the camera without forcing the default zoom so the focus point stays clear of the popup.
        if (mGoogleMap != null) {
            mGoogleMap.setPadding(0, 100, 0, padding);
            onResumeClicked(false);
        }

    }

    /**
     * Adds ground overlays to the google map so that, user won't see greyed out tiles if the map doesn't loaded properly or when user tries to drag out of box.
     */
    private void addGroundOverlay() {
        // The three overlays cover longitudes -180 to -90, -90 to 90 and 90 to 180, each between
        // latitudes -85 and 85, all using the same background image.
        LatLngBounds bounds1 = new LatLngBounds(new LatLng(-MAX_LATITUDE_DEGREE, -MAX_LONGITUDE_DEGREE), new LatLng(MAX_LATITUDE_DEGREE, -MAX_LONGITUDE_DEGREE / 2));
        LatLngBounds bounds2 = new LatLngBounds(new LatLng(-MAX_LATITUDE_DEGREE, -MAX_LONGITUDE_DEGREE / 2), new LatLng(MAX_LATITUDE_DEGREE, MAX_LONGITUDE_DEGREE / 2));
        LatLngBounds bounds3 = new LatLngBounds(new LatLng(-MAX_LATITUDE_DEGREE, +MAX_LONGITUDE_DEGREE / 2), new LatLng(MAX_LATITUDE_DEGREE, +MAX_LONGITUDE_DEGREE));

        BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.map_bg_new);

        mGoogleMap.addGroundOverlay(new GroundOverlayOptions().image(image).positionFromBounds(bounds1));
        mGoogleMap.addGroundOverlay(new GroundOverlayOptions().image(image).positionFromBounds(bounds2));
        mGoogleMap.addGroundOverlay(new GroundOverlayOptions().image(image).positionFromBounds(bounds3));
    }

    /**
     * Disables online switches until it set the online status in server
     *
     * @param onlineSwtich : switch button to manipulate
     * @param goOnline     : boolean to tell whether, the switch is about to set as online or offline
     */
    private void disableAndUpdateOnlineSwitches(Switch onlineSwtich, boolean goOnline) {
        // Sets the tracks and checked state with the listener detached, so this programmatic
        // setChecked does not re-enter onCheckedChanged and start another online or offline
        // change.
        changeSliderThumbAndTracks(goOnline);
        onlineSwtich.setOnCheckedChangeListener(null);
        onlineSwtich.setChecked(goOnline);
        onlineSwtich.setOnCheckedChangeListener(this);
    }

    /**
     * This method sets the driver as online or offline as given in parameters.
     * Firstly, it make sure that button won't be overridden if it's invoked again, since both From Server and Switch Button triggers this method
     *
     * @param goOnline       : boolean to check, whether the driver should be online or not. true if online, false if offline
     * @param manuallyChanged : true if the driver changed the state himself
     */


    private synchronized void setDriverAsOnline(final boolean goOnline, final boolean manuallyChanged) {
        Log.d("APP", "KOI setDriverAsOnline goOnline " + goOnline);
        Log.d("APP", "KOI setDriverAsOnline manuallyChanged " + manuallyChanged);
        if (KoiApplication.getLoggedInDriver() != null) {
            // Only a change to offline made by hand sets the persisted manual flag;
            // onStatusChanged and onGoOnline paths read it to avoid putting the driver back online
            // on their own.
            if (manuallyChanged && !goOnline) {
                KoiPersistenceStoreUtil.setDriverOfflineManually(true);
                Log.d("APP", "KOI KoiPersistenceStoreUtil.setDriverOfflineManually ");
            }
            // The ongoing notification is refreshed first, showing offline exactly when goOnline
            // is false.
            showOfflineNotification(!goOnline);

            // Going offline drops a trip whose status is still below TRIP_STATUS_NAVIGATED and
            // stops location updates and Firebase listeners; a trip already navigated or further
            // keeps mTrip.
            if (!goOnline) {
                if (mTrip != null) {
                    if (mTrip.getStatus() < KoiTrip.TRIP_STATUS_NAVIGATED) {
                        mTrip = null;
                    }
                }
                KoiLocationManager.getSharedLocationManager(this).disconnect();
                KoiFireBaseManager.getSharedFireBaseManager().removeAllValueChangeListeners();
            }

            if (mOnlineSwitch != null) {
                // The header switch and label keep their visibility while the cancelled, summary
                // or scheduled trips screen is stacked, but their checked state is still synced
                // below.
                if (!(mCurrentStackedFragment instanceof KoiTripCancelledByPassengerFragment) && !(mCurrentStackedFragment instanceof KoiTripSummaryFragment) && !(mCurrentStackedFragment instanceof KoiScheduledTripsFragment)) {
                   KoiViewUtil.setViewVisible(mOnlineSwitch, goOnline);
                    KoiViewUtil.setViewVisible(mOnlineStatusTV, goOnline);
                }
                disableAndUpdateOnlineSwitches(mOnlineSwitch, goOnline);
            }
            if (mSlideMenuOnlineSwitch != null) {
                disableAndUpdateOnlineSwitches(mSlideMenuOnlineSwitch, goOnline);
                if (goOnline) {
                    mSlideMenuOnlineStatusTv.setText(getResources().getString(R.string.sliding_menu_item_go_offline));
                } else {
                    mSlideMenuOnlineStatusTv.setText(getResources().getString(R.string.sliding_menu_item_go_online));
                }
            }
            // Going online resumes location and Firebase, then shows the trip screen for a trip at
            // TRIP_STATUS_NAVIGATED or later, or the waiting screen for a status-1 driver; any
            // other status leaves the popup unchanged.
            if (goOnline) {
                KoiLocationManager.getSharedLocationManager(this).connect();
                KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();

                if (mTrip != null && mTrip.getStatus() >= KoiTrip.TRIP_STATUS_NAVIGATED) {
                    showTripFragment();
                } else {
                    if (KoiApplication.getLoggedInDriver().getStatus() == 1) {
                        showWaitingForRequestFragment();
                    }
                }
            } else {
                Log.d("APP", "KOI showOfflineFragment setDriverAsOnline");
                showOfflineFragment(manuallyChanged);
            }
        }
    }

    /**
     * Bottom content which shows popup content will have a single background across them if there are more than one entries in the back stack
     * This method removes the bg from fragment when the fragment no longer needs background
     */
    private void setContainerBackgroundAsMapView(boolean set) {
        // True gives the popup container the stacked fragment background; false makes it
        // transparent, as showTripFragment uses.
        if (set) {
            mPopupContentLayout.setBackgroundResource(R.drawable.stacked_fragment_bg);
        } else {
            mPopupContentLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }

    /**
     * offline fragment will be showed when the Driver is offline.
     *
     * @param animate : boolean value to indicate whether the enter fragment should be animated or not.
     */

    private synchronized void showOfflineFragment(boolean animate) {
        // Does nothing when the offline fragment is already current; any exception from building
        // or showing it is swallowed so the status change that led here carries on.
        try {
            if (mCurrentFragment == null || !(mCurrentFragment instanceof KoiOfflineFragment)) {
                setContainerBackgroundAsMapView(true);
                KoiOfflineFragment offlineFragment = new KoiOfflineFragment();
                offlineFragment.mNeedEntryAnimation = animate;
                showFragmentInPopupContainer(offlineFragment);
            }
        } catch (Exception e) {
            ;
        }

    }


    /**
     * shows the fragment which shows the waiting for request view
     */
    public synchronized void showWaitingForRequestFragment() {
        // The waiting fragment is replaced only when it is not already current, but the switches
        // are shown and the Firebase listeners removed and added again on every call, so they are
        // not registered twice.
        if (mCurrentFragment == null || !(mCurrentFragment instanceof KoiWaitingForRequestFragment)) {
            setContainerBackgroundAsMapView(true);
            KoiWaitingForRequestFragment waitingForRequestFragment = new KoiWaitingForRequestFragment();
            showFragmentInPopupContainer(waitingForRequestFragment);
        }
        KoiViewUtil.setViewVisible(mOnlineSwitch, true);
        KoiViewUtil.setViewVisible(mOnlineStatusTV, true);
        KoiFireBaseManager.getSharedFireBaseManager().removeAllValueChangeListeners();
        KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
        updateActionBarTitle();
    }

    /**
     * shows the fragment which shows the views regarding the trip
     */
    private synchronized void showTripFragment() {
        // Reuses the trip fragment when mTripFragment is set; showFragmentInPopupContainer clears
        // that field before any other fragment replaces the container, so a new one is built after
        // such a swap.
        setContainerBackgroundAsMapView(false);
        if (mTripFragment == null) {
            KoiTripFragment tripFragment = new KoiTripFragment();
            showFragmentInPopupContainer(tripFragment);
            mTripFragment = tripFragment;
        }



    }

    /**
     * Fragment which shows the views to contact client
     */
    private synchronized void showContactClientFragment() {
        KoiContactClientFragment contactClientFragment = new KoiContactClientFragment();
        addFragmentToBackStackInPopupContainer(contactClientFragment);
    }

    /**
     * Fragment which shows the views to cancel trip
     */
    private synchronized void showCancelTripFragment() {
        KoiCancelTripFragment cancelTripFragment = new KoiCancelTripFragment();
        addFragmentToBackStackInPopupContainer(cancelTripFragment);
    }



    /**
     * shows the screen which stats that trip has been cancelled
     */
    private synchronized void showTripCancelledFragment(boolean terminatedFromCMS) {
        KoiTripCancelledByPassengerFragment tripCancelledFragment = new KoiTripCancelledByPassengerFragment();
        tripCancelledFragment.setTerminatedFromCMS(terminatedFromCMS);
        addFragmentToBackStackInPopupContainer(tripCancelledFragment);
        setBackButtonVisible(true);
    }

    /**
     * shows the trip summary sreen with amount details etc
     *
     * @param trip : trip instance to get display content.
     */
    private synchronized void showTripSummaryFragment(KoiTrip trip) {

        // A null trip shows nothing. Without journey data or an end address the summary waits:
        // getJourneyDetails fetches them and calls back here with a filled trip.
        if (trip != null) {
            if (trip.getJourneyData() != null && trip.getJourneyData().getEndAddress() != null) {
                KoiTripSummaryFragment tripSummaryFragment = new KoiTripSummaryFragment();
                tripSummaryFragment.setTrip(trip);
                addFragmentToBackStackInPopupContainer(tripSummaryFragment);
                setBackButtonVisibleHidingBack();
            } else {
                getJourneyDetails();
            }
        }
    }

    /**
     * Upcoming scheduled trips for the driver.
     */
    private synchronized void showScheduledTripsFragment() {
        setBackButtonVisible(true);
        KoiScheduledTripsFragment koiScheduledTripsFragment = new KoiScheduledTripsFragment();
        addFragmentToBackStackInPopupContainer(koiScheduledTripsFragment);
        setBackButtonVisible(true);
    }

    private synchronized void showReminderFragment(KoiCalendarEvent event, boolean showNotification) {
        // Closes the side menu first so the reminder is not hidden behind it.
        mSlideMenu.showContent(true);

        // A new reminder is stacked when none is on top or the stacked one is no longer attached.
        if (mCurrentStackedFragment == null || !(mCurrentStackedFragment instanceof KoiReminderFragment) || !mCurrentStackedFragment.isAdded()) {
            setBackButtonVisible(false);
            KoiReminderFragment reminderFragment = new KoiReminderFragment();
            reminderFragment.setEvent(event);
            addFragmentToBackStackInPopupContainer(reminderFragment);
        } else if (mCurrentStackedFragment != null && ((KoiReminderFragment) mCurrentStackedFragment).getEvent().getRequestId() != event.getRequestId() && ((KoiReminderFragment) mCurrentStackedFragment).getEvent().getStartDate() - System.currentTimeMillis() > (30 * 60 * 1000)) {

            onBackPressed();
            setBackButtonVisible(false);
            KoiReminderFragment reminderFragment = new KoiReminderFragment();
            reminderFragment.setEvent(event);
            addFragmentToBackStackInPopupContainer(reminderFragment);
        } else if (mCurrentStackedFragment != null && ((KoiReminderFragment) mCurrentStackedFragment).getEvent().getRequestId() == event.getRequestId()) {
            ((KoiReminderFragment) mCurrentStackedFragment).restart();
        } else if (showNotification) {
            // Reached when a reminder for another request starting within 30 minutes is on screen:
            // it stays, and this event only gets a notification with sound and a snooze added
            // ahead of time. The same request instead restarts the shown reminder.
            showReminderNotification(event);
            KoiReminderFragment.addSnoozeInAdvance(event, this);
        }
    }


    /**
     * updates whether the navigation/menu  button should be visible or not.
     * Makes visible if trip is not in progress and hides if trip is in progress.
     */
    private void updateHeaderRightButton() {
        // The navigation button shows only while the trip is at TRIP_STATUS_NAVIGATED; the menu
        // button and swiping only with no trip at all, and the menu is closed whenever sliding is
        // turned off.
        boolean showNavigation = mTrip != null && (mTrip.getStatus() == KoiTrip.TRIP_STATUS_NAVIGATED);
        KoiViewUtil.setViewVisible(mNavigationBtn, showNavigation);

        boolean showSliding = !showNavigation && (mTrip == null);
        KoiViewUtil.setViewVisible(mSlideBtn, showSliding);
        mSlideMenu.setSlidingEnabled(showSliding);
        if (!showSliding) {
            mSlideMenu.showContent(true);
        }
    }

    /**
     * Add a fragment to the bottom popup content.
     *
     * @param fragment : instance of the fragment to add.
     */
    private void showFragmentInPopupContainer(KoiBaseFragment fragment) {
        // Refreshes the header buttons, then clears the container and mTripFragment so the new
        // fragment replaces whatever was there, and makes the container visible.
        updateHeaderRightButton();
        removeFragmentFromPopupContainer();
        showFragmentInContainer(fragment, R.id.layout_popup_content);
        KoiViewUtil.setViewVisible(mPopupContentLayout, true);

    }

    /**
     * Add a fragment to the bottom popup content to the back stack.
     *
     * @param fragment : instance of the fragment to add.
     */

    private void addFragmentToBackStackInPopupContainer(KoiBaseFragment fragment) {
        // Stacks the fragment without clearing the container or mTripFragment, so the trip
        // fragment reference survives overlays such as the contact or cancel screens.
        addFragmentToBackStackInContainer(fragment, R.id.layout_popup_content);
        KoiViewUtil.setViewVisible(mPopupContentLayout, true);
    }

    /**
     * Method to remove all fragments and views other than map from bottom pop up content.
     */
    private void removeFragmentFromPopupContainer() {
        // Hides the back button and drops mTripFragment, since the trip fragment goes with the
        // rest of the container.
        setBackButtonVisible(false);
        removeExistingFragmentFromContainer(R.id.layout_popup_content);
        mPopupContentLayout.removeAllViews();
        mTripFragment = null;

    }

    /**
     * Method invoked from the button on sliding menu. This logs out the user in application if he is currently offline,
     * otherwise it first sets the driver offline in server and then logs out.
     *
     * @param view : button view that invoked the method
     */
    public void onClickedSignOutButton(View view) {
        // A status-4 driver is logged out at once; any other status first asks the server to go
        // offline, and the reply handler in setDriverOnlineInServer finishes the trip, logs out
        // and opens login.
        if (mSlideMenu.isMenuShowing()) {
            mSlideMenu.showContent(true);
        }
        if(KoiApplication.getLoggedInDriver().getStatus() == 4){
            KoiFireBaseManager.getSharedFireBaseManager().removeAllValueChangeListeners();
            KoiApplication.logout();
            navigateToLogin();
        }else {
            setDriverOnlineInServer(false, true,true);
        }

    }

    /**
     * Method invoked from the button on sliding menu. Shows the scheduled rides present.
     *
     * @param view : button view that invoked the method
     */
    public void onClickedScheduledRides(View view) {
        if (mSlideMenu.isMenuShowing()) {
            mSlideMenu.showContent(true);
        }
        showScheduledTripsFragment();
    }

    /**
     * Method invoked from the button on sliding menu. Shows the earning history
     *
     * @param view : button view that invoked the method
     */
    public void onClickedEarningHistory(View view) {
        if (mSlideMenu.isMenuShowing()) {
            mSlideMenu.showContent(true);
        }
        showEarningHistoryFragment();
    }

    /**
     * Method invoked from the button on sliding menu. Shows the journey history
     *
     * @param view : button view that invoked the method
     */
    public void onClickedJourneyHistory(View view) {
        if (mSlideMenu.isMenuShowing()) {
            mSlideMenu.showContent(true);
        }
        showJourneyHistoryFragment();
    }

    /**
     * Method invoked from the icon next to on/off button. Shows the surge map to show the surge places
     *
     * @param view : button view that invoked the method
     */
    public void onClickedHeatMap(View view) {
        showHeatMapFragment();
    }

    /**
     * Earning Hisotry fragment will be shown in the Slide Menu.
     */
    private void showEarningHistoryFragment() {
        setBackButtonVisible(true);
        KoiEarningHistoryFragment koiEarningHistoryFragment = new KoiEarningHistoryFragment();
        koiEarningHistoryFragment.setViewType(KoiEarningHistoryFragment.EARNING_HISTORY);
        addFragmentToBackStackInPopupContainer(koiEarningHistoryFragment);
        setBackButtonVisible(true);
    }

    /**
     * Journey Hisotry fragment will be shown in the Slide Menu.
     */
    private void showJourneyHistoryFragment() {
        setBackButtonVisible(true);
        KoiEarningHistoryFragment koiEarningHistoryFragment = new KoiEarningHistoryFragment();
        koiEarningHistoryFragment.setViewType(KoiEarningHistoryFragment.TRIP_HISTORY);
        addFragmentToBackStackInPopupContainer(koiEarningHistoryFragment);
        setBackButtonVisible(true);
    }

    /**
     * Heat Map will be shown in this method
     */
    private void showHeatMapFragment() {

        if (mSlideMenu.isMenuShowing()) {
            mSlideMenu.showContent(true);
        }
        // A fresh waiting fragment replaces the popup when the driver has status 1 or the waiting
        // fragment is not current, so a status-1 driver always gets a new one; switches and
        // Firebase listeners are then refreshed as in showWaitingForRequestFragment.
        if (KoiApplication.getLoggedInDriver().getStatus() == 1 || !(mCurrentFragment instanceof KoiWaitingForRequestFragment)) {
            setContainerBackgroundAsMapView(true);

            KoiWaitingForRequestFragment waitingForRequestFragment = new KoiWaitingForRequestFragment();
            showFragmentInPopupContainer(waitingForRequestFragment);
        }
        KoiViewUtil.setViewVisible(mOnlineSwitch, true);
        KoiViewUtil.setViewVisible(mOnlineStatusTV, true);
        KoiFireBaseManager.getSharedFireBaseManager().removeAllValueChangeListeners();
        KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
        updateActionBarTitle();

    }

    /**
     * Navigates to login screen and sets the driver as offline.
     */
    private void navigateToLogin() {
        // Stops location, opens the login screen and stores the driver as manually offline, so a
        // later status 4 does not send a go-online request by itself.
        KoiLocationManager.getSharedLocationManager(this).disconnect();
        navigateToActivityClass(KoiLoginActivity.class, true);
        KoiPersistenceStoreUtil.setDriverOfflineManually(true);
    }


    //Launches the activity and/or shows the trip request notification
    private synchronized void showNotification(final Intent intent, final boolean launch, final boolean showNotification, final boolean hasMediaPlayer) {
        // Runs the launch and the notification on the UI thread whatever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("APP", "FCM FIREBASE shownotification");
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context. The wake lock turns the screen on for it, held for the
                // longest time a request waits to be accepted.
                if (launch) {
                    try {
                        // A null intent relaunches this activity.
                        Intent intentToShow = intent;
                        if (intentToShow == null) {
                            intentToShow = new Intent(KoiApplication.applicationContext, KoiMainActivity.class);
                        }

                        PowerManager pm = (PowerManager) KoiMainActivity.this.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
                        // The lock is acquired with a timeout of
                        // KoiConstants.TIME_TO_ACCEPT_TRIP_SCHEDULED milliseconds, so it ends on
                        // its own without an explicit release.
                        wakeLock.acquire(KoiConstants.TIME_TO_ACCEPT_TRIP_SCHEDULED);

                        KoiUtil.log("---debugging---", "showNotif");
                        Log.d("APP", "FCM FIREBASE shownotification ");
                        intentToShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Firebase listeners are removed before the relaunch; onCreate, and
                        // onResume with network, add them again. Any exception here is only
                        // logged.
                        KoiFireBaseManager.getSharedFireBaseManager().removeAllValueChangeListeners();
                        KoiApplication.applicationContext.startActivity(intentToShow);

                    } catch (Exception e) {
                        KoiUtil.log("---debugging---", "error" + e.toString());
                    }
                }

                // While hidden only the first call posts a notification until hasShownNotification
                // is reset; while visible every call posts one and leaves the flag false.
                if (showNotification && (!hasShownNotification || mVisible)) {
                    if (!mVisible) {
                        hasShownNotification = true;
                    } else {
                        hasShownNotification = false;
                    }
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.app_icon_notification);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(KoiMainActivity.this)
                                    .setSmallIcon(R.drawable.rating_fill_unit_big)
                                    .setContentTitle("Trip request")
                                    .setLargeIcon(bitmap)
                                    .setContentText("You have a trip request");
                    Intent resultIntent = new Intent(KoiMainActivity.this, KoiMainActivity.class);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(KoiMainActivity.this, 0, resultIntent, 0);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setAutoCancel(true);
                    // Only calls that do not launch the activity add vibration and the beep sound
                    // to the notification.
                    if (!launch) {
                        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE).setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep));
                    }
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
                    // The looping request sound is stopped only for non-launching calls made with
                    // hasMediaPlayer; an error from stopping it is ignored.
                    if (hasMediaPlayer) {
                        if (!launch) {
                            try {
                                stopMediaPlayer();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
    }

    //Shows the ongoing notification telling whether the driver is online or offline
    private void showOfflineNotification(boolean isOffline) {
        Log.d("APP", "FCM FIREBASE showOfflineNotification " + isOffline);
        // Cancels and re-posts the ongoing notification under OFFLINE_NOTIFICATION_ID with the
        // offline or online dot and text; tapping it opens this activity.
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(OFFLINE_NOTIFICATION_ID);
        Bitmap bitmap = null;
        String title = "Koi Partner", text;
        int icon;
        if (isOffline) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.offline_dot);
            text = getString(R.string.notification_offline);
            icon = R.drawable.offline_dot;
        } else {

            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.online_dot);
            text = getString(R.string.notification_online);
            icon = R.drawable.online_dot;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setLargeIcon(bitmap)
                        .setContentText(text);
        Intent resultIntent = new Intent(this, KoiMainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setOngoing(true);
        mNotifyMgr.notify(OFFLINE_NOTIFICATION_ID, mBuilder.build());
    }


    private void showReminderNotification(KoiCalendarEvent event) {
        // A null event shows nothing. The notification reuses NOTIFICATION_ID, so it replaces a
        // pending trip request notification, and always adds vibration and the beep.
        if (event != null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.app_icon_notification);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.rating_fill_unit_big)
                            .setContentTitle("Trip request")
                            .setLargeIcon(bitmap)
                            .setContentText("You have a trip request");
            Intent resultIntent = new Intent(this, KoiMainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE).setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep));
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Stops the mediaplayer if it is playing and releases it if it is playing.
     */
    private void stopMediaPlayer() {
        // Releasing and nulling the player makes later calls do nothing, which matters because
        // many trip paths call this.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Starts the mediaplayer with infinite loop. This plays until it is stopped manually.
     */
    private void startMediaPlayer() {
        // Any previous player is released first, so only one looping beep plays at a time until
        // stopMediaPlayer runs.
        stopMediaPlayer();
        mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }


    /**
     * Cancel the notification if it is already comming
     */
    private void cancelNotification() {
        NotificationManager Notifymgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notifymgr.cancel(NOTIFICATION_ID);
    }

    /**
     *  This callback will be invoked, whenever current location of driver changes.
     * @param location : new location of the driver
     * @param doUpdation : whether the location should be pushed to firebase
     */
    @Override
    public void onLocationUpdateReceived(Location location, boolean doUpdation) {
        // Ignored until the map is ready and while no driver is logged in; onMapReady replays the
        // default and the last known location once the map exists.
        if (mGoogleMap == null || location == null || KoiApplication.getLoggedInDriver() == null) {
            return;
        }

        // Network and GPS warnings are shown on every fix, so they repeat while the problem lasts.
        if (!KoiUtil.isOnline()) {
            KoiUtil.showToastOnTop(this, getString(R.string.error_no_network));
        }
        if (!KoiLocationManager.isGpsEnabled(this)) {
            KoiUtil.showToastOnTop(this, getString(R.string.alert_message_gps_not_enabled));
            showGPSNotAvailableMessage();
        } else {
            hideGPSNotAvailableMessage();
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        final LatLng latLng = new LatLng(latitude, longitude);

        // A status-4 driver publishes the 0,0 position with the false flag and stops location
        // updates; otherwise the real position is published only when doUpdation is set.
        if (KoiApplication.getLoggedInDriver().getStatus() == 4) {
            KoiFireBaseManager.getSharedFireBaseManager().updateLocation(new LatLng(0, 0), false);
            KoiLocationManager.getSharedLocationManager(this).disconnect();
        } else if (doUpdation) {
            KoiFireBaseManager.getSharedFireBaseManager().updateLocation(latLng, true);
        }

        // The camera follows smoothly while the trip is started or the driver has arrived.
        boolean doAnimate = false;
        if (mTrip != null && (mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED||mTrip.getStatus() == KoiTrip.TRIP_STATUS_ARRIVED)) {
            doAnimate = true;
        }
        // During a started trip, while the trip fragment's resume button is hidden (the driver has
        // not panned away), the camera re-centres on every fix.
        boolean forceAnimation = false;
        if(mTrip !=null && mTrip.getStatus()== KoiTrip.TRIP_STATUS_STARTED && mCurrentFragment != null && (mCurrentFragment instanceof KoiTripFragment) && ((KoiTripFragment) mCurrentFragment).getResumeButton() != null && ((KoiTripFragment) mCurrentFragment).getResumeButton().getVisibility() !=  View.VISIBLE){
            forceAnimation = true;
        }
        showCurrentLocationInMap(latLng, forceAnimation, false, doAnimate);

        // Each fix of a started trip is appended to the journey path and the whole path is
        // persisted under the trip id, which getRequestDetailsFromServer reads back to restore the
        // trip.
        if (mTrip != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED) {
            mTrip.getJourneyData().getLocations().add(latLng);
            KoiPersistenceStoreUtil.writeLocations(mTrip.getJourneyData().getPath().toString(), mTrip.getId());
        }
        // Navigated and started trips refresh distance and time on every fix.
        if (mTrip != null && (mTrip.getStatus() == KoiTrip.TRIP_STATUS_NAVIGATED || mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED)) {
            fetchDistanceAndDuration();

        }
        // The waiting fragment also gets the raw location.
        if (mCurrentFragment != null && (mCurrentFragment instanceof KoiWaitingForRequestFragment)) {
            ((KoiWaitingForRequestFragment) mCurrentFragment).onLocationUpdateReceived(location);
        }

    }

    /**
     * Moves the driver marker, or creates it on the first call, with the icon for the current
     * trip, and moves the camera when the marker is new or doAnimation is set. A new marker always
     * uses MAP_DEFAULT_ZOOM; otherwise setTargetZoom chooses the default zoom over the current
     * one.
     */
    private void showCurrentLocationInMap(LatLng latLng, boolean doAnimation, boolean setTargetZoom, boolean notifyAnimate) {
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(getString(R.string.map_current_position_marker_title)).icon(BitmapDescriptorFactory.fromResource(KoiApplication.getLoggedInDriver().getCurrentPositionDrawable(mTrip)));
        boolean addMarker = false;
        if (mCurrentPositionMarker != null) {
            mCurrentPositionMarker.setPosition(latLng);
            mCurrentPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(KoiApplication.getLoggedInDriver().getCurrentPositionDrawable(mTrip)));
        } else {
            mCurrentPositionMarker = mGoogleMap.addMarker(markerOptions);
            addMarker = true;
            setTargetZoom = true;
        }

        if (addMarker || doAnimation) {
            float targetZoom = MAP_DEFAULT_ZOOM;
            if (!setTargetZoom) {
                targetZoom = mGoogleMap.getCameraPosition().zoom;
            }
            CameraPosition target = new CameraPosition.Builder().target(latLng).zoom(targetZoom).build(); // Creates a CameraPosition from the builder
            if (notifyAnimate) {

                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(target));
            } else {

                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(target));
            }
        }


    }

    /**
     * Needs the map, a trip and its start coordinates. The marker is titled as the trip start once
     * the trip is started and as the passenger position before that.
     */
    private void showTripStartingLocationInMap(boolean doAnimate) {
        if (mGoogleMap == null || mTrip == null || mTrip.getStartAddress().getLatLng() == null) {
            return;
        }
        String title = getString(R.string.map_passenger_position_marker_title);
        if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED) {
            title = getString(R.string.map_trip_start_position_marker_title);
        }
        MarkerOptions markerOptions = new MarkerOptions().position(mTrip.getStartAddress().getLatLng()).title(title).icon(BitmapDescriptorFactory.fromResource(R.drawable.traveller_location));
        boolean addMarker = false;
        // Without doAnimate the marker is always rebuilt so its title and position follow the
        // trip; with doAnimate an existing marker is only used as the camera target.
        if(!doAnimate || mTravellerPosition == null) {
            if (mTravellerPosition != null) {
                mTravellerPosition.remove();
                mTravellerPosition = null;
            } else {
                addMarker = true;
            }
            mTravellerPosition = mGoogleMap.addMarker(markerOptions);
        }
        // The camera goes to the pickup at default zoom on a newly created marker or when asked to
        // animate.
        if(addMarker || doAnimate) {
            CameraPosition target = new CameraPosition.Builder().target(mTravellerPosition.getPosition()).zoom(MAP_DEFAULT_ZOOM).build(); // Creates a CameraPosition from the builder
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(target));
            if (addMarker) {
                mTravellerPosition.showInfoWindow();
                mTravellerPosition.hideInfoWindow();
            }
        }
    }

    @Override
    public void onLocationUpdateFailed() {

    }


    @Override
    public synchronized void onStatusChanged(int status) {
        // Status 1 re-enables both switches, stops watching the loaded trip's request status and
        // refreshes the ongoing notification if a refresh was flagged; status 3 disables both
        // switches.
        if (status == 1) {
            mOnlineSwitch.setEnabled(true);
            mSlideMenuOnlineSwitch.setEnabled(true);
            if (mTrip != null && mTrip.getId() > 0) {
                KoiFireBaseManager.getSharedFireBaseManager().removeRequestStatusValueChangeListener(mTrip.getId());
            }
            if (KoiPersistenceStoreUtil.needToUpdateOfflineNotification()) {
                showOfflineNotification(false);
                KoiPersistenceStoreUtil.setUpdateOfflineNotification(false);
            }
        }
        if (status == 3) {
            mOnlineSwitch.setEnabled(false);
            mSlideMenuOnlineSwitch.setEnabled(false);
        }

        KoiUtil.log("---debugging---", "status===" + (mVisible ? "visible" : "back") + status + "withPrevStatus==" + KoiApplication.getLoggedInDriver().getStatus());

        if (KoiApplication.getLoggedInDriver() != null) {

            // Any status other than 4 clears the manual-offline flag and reconnects location.
            // Status 4 asks the server to go online again unless the driver went offline by hand,
            // and publishes the 0,0 position.
            if (status != 4) {
                KoiPersistenceStoreUtil.setDriverOfflineManually(false);
                KoiLocationManager.getSharedLocationManager(this).connect();
            } else {
                if (!KoiPersistenceStoreUtil.hasDriverGoneOfflineManually()) {
                    setDriverOnlineInServer(true, false,false);
                }
                KoiFireBaseManager.getSharedFireBaseManager().updateLocation(new LatLng(0, 0), false);
            }
            int currentStatus = KoiApplication.getLoggedInDriver().getStatus();
            // The label lets the hidden status-2 branch below break out of the whole else block,
            // skipping the switch disabling, the sound reset and the backgroundStatus update.
            callBackGroundMethod:
            if (currentStatus == status && mInitialStatusChangeHappened) {
                // After the first handled callback, a status equal to the stored one only records
                // backgroundStatus and returns.
                backgroundStatus = status;
                return;
            } else {
                // While hidden only status 1 is stored on the driver; other statuses are still
                // handled below, but the stored status stays as it was.
                mInitialStatusChangeHappened = true;
                if (mVisible) {
                    KoiApplication.getLoggedInDriver().setStatus(status);
                } else {
                    if (status == 1) {
                        KoiApplication.getLoggedInDriver().setStatus(status);
                    }
                }
                // With a trip loaded the status is only recorded and the screens below are left
                // alone; with none, any pending request notification is cleared.
                if (mTrip != null) {
                    backgroundStatus = status;
                    return;
                } else {
                    cancelNotification();
                }

                // Status 2 shows the driver online and announces the request: when visible it
                // starts watching the request id and posts the notification with sound; when
                // hidden it launches the activity with a notification. Both switches are then
                // disabled.
                if (status == 2) {
                    setDriverAsOnline(true, false);
                    Log.d("APP", "KOI setDriverAsOnline(true, false) 1 newStatus ZalviVik.STATUS_PROCESSING " + status);

                    if (mVisible) {
                        KoiFireBaseManager.getSharedFireBaseManager().addRequestIdChangeChangedListener();
                        showNotification(null, false, true, true);
                    } else {
                        // A status 2 already recorded as backgroundStatus while hidden breaks out
                        // of the labelled block, so the activity is not launched a second time.
                        if (status == backgroundStatus) {
                            break callBackGroundMethod;
                        }
                        backgroundStatus = status;
                        showNotification(null, true, true, true);
                    }
                    mOnlineSwitch.setEnabled(false);
                    mSlideMenuOnlineSwitch.setEnabled(false);
                } else if (status == 3) {
                    setDriverAsOnline(true, false);
                    Log.d("APP", "KOI setDriverAsOnline(true, false) 2 newStatus ZalviVik.STATUS_PROCESSING " + status);
                    if (mVisible) {
                        if (mTrip == null) {
                            KoiFireBaseManager.getSharedFireBaseManager().addRequestIdChangeChangedListener();
                        }
                    }
                    mOnlineSwitch.setEnabled(false);
                    mSlideMenuOnlineSwitch.setEnabled(false);
                } else if (status == 1) {
                    mOnlineSwitch.setEnabled(true);
                    mSlideMenuOnlineSwitch.setEnabled(true);
                    if (goneOfflineBecauseOfNetwork && !KoiPersistenceStoreUtil.hasDriverGoneOfflineManually()) {
                        goneOfflineBecauseOfNetwork = false;
                        setDriverAsOnline(true, false);
                        Log.d("APP", "KOI setDriverAsOnline(true, false) 3 newStatus ZalviVik.STATUS_PROCESSING "+ status);
                    }
                } else if (status == 4) {
                    setDriverAsOnline(false, false);
                    Log.d("APP", "KOI setDriverAsOnline(true, false) 4 newStatus ZalviVik.STATUS_PROCESSING "+ status);
                    if (KoiPersistenceStoreUtil.hasDriverGoneOfflineManually()) {
                        KoiPersistenceStoreUtil.setDriverOfflineAutomatically(true);
                    }
                    mOnlineSwitch.setEnabled(true);
                    mSlideMenuOnlineSwitch.setEnabled(true);
                }
                // Any status but 2 resets the notification limit and stops the looping request
                // sound.
                if (status != 2) {
                    hasShownNotification = false;
                    stopMediaPlayer();
                }
                // backgroundStatus always ends as the last handled status, which the hidden
                // status-2 check compares against.
                backgroundStatus = status;
            }
        }
    }


    @Override
    public void onRequestIdChanged(int requestId) {
        // The listener is removed after one change, and onStatusChanged adds it again for status 2
        // or 3 when visible; details are fetched only while the driver has status 2 or 3.
        KoiFireBaseManager.getSharedFireBaseManager().removeRequestIdChangedListener();
        KoiUtil.log("---debugging---", "requestIdChanged");
        if (KoiApplication.getLoggedInDriver().getStatus() == 2 || KoiApplication.getLoggedInDriver().getStatus() == 3) {
            getRequestDetailsFromServer(requestId, false);
        } else {
            KoiUtil.log("---debugging---", "requestIdChanged Returned");
        }
    }

    @Override
    public void onRequestStatusChanged(int requestStatus) {
        // The server request status is always copied onto the trip. A cancelled or terminated
        // request marks the trip rejected and finishes it with the cancelled screen, passing
        // whether it was terminated; when hidden with status 2 the stored status drops to 1 first.
        if (mTrip != null) {
            mTrip.setRequestStatus(requestStatus);
        }
        if ((requestStatus == KoiTrip.REQUEST_STATUS_CANCELLED || requestStatus == KoiTrip.REQUEST_STATUS_TERMINATED) && mTrip != null) {
            mTrip.setRequestStatus(requestStatus);
            mTrip.setStatus(KoiTrip.TRIP_STATUS_REJECTED);
            if (!mVisible && KoiApplication.getLoggedInDriver().getStatus() == 2) {
                KoiUtil.log("---debugging---", "requestStatusChanged");
                KoiApplication.getLoggedInDriver().setStatus(1);
            }
            finishCurrentTrip(false, true, requestStatus == KoiTrip.REQUEST_STATUS_TERMINATED);
        }

    }


    /**
     * Updates the travelled distance and time from the recorded locations once the trip has started,
     * otherwise starts the timer which fetches the estimated time to reach the passenger from server.
     */
    private synchronized void fetchDistanceAndDuration() {
        mCurrentPositionMarker.getPosition();
        mTrip.getStartAddress().getLatLng();
        try {

                // During a started trip the timer is cancelled and the travelled distance grows by
                // the last segment only: a 15 m step adds 15 m, while a step of 2,000 m or more
                // adds 0. A negative stored distance is first rebuilt from the whole path.
                if (mTrip.getJourneyData() != null) {
                    if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED) {
                        cancelTimer();
                        if (mTrip.getJourneyData().getDistanceTravelledInMeters() < 0) {
                            mTrip.getJourneyData().recalculateDistance();
                        }
                        ArrayList<LatLng> latLngs = mTrip.getJourneyData().getLocations();
                        if (latLngs != null && latLngs.size() > 1) {
                            LatLng currentLocation = latLngs.get(latLngs.size() - 1);
                            LatLng prevLocation = latLngs.get(latLngs.size() - 2);
                            float distance = KoiUtil.distanceInMeters(prevLocation, currentLocation);
                            if (distance < 2000) {

                            } else {
                                distance = 0.0f;
                            }
                            float distanceTravelledSoFar = mTrip.getJourneyData().getDistanceTravelledInMeters();
                            mTrip.getJourneyData().setDistanceTravelledInMeters(distanceTravelledSoFar + distance);
                        }
                        // Travelled time runs from the journey start date to now and is stored on
                        // the journey, where onEndTrip later reads it.
                        String distanceTravelledSoFar = KoiUtil.calculateTravelledDistance(mTrip.getJourneyData().getDistanceTravelledInMeters());
                        long timeTravelled = KoiUtil.getTravelledTime(mTrip.getJourneyData().getStartDate(), new Date());
                        mTrip.getJourneyData().setTimeTravelled(timeTravelled);
                        String durationTravelledSoFar = KoiUtil.getTravelledTimeString(timeTravelled);
                        onParsedData(distanceTravelledSoFar, durationTravelledSoFar);

                    } else {
                        // Before the trip starts, the time to the passenger comes from the
                        // repeating timer instead.
                        startEstimatedArrivalUpdateTimer();
                    }

            }
        } catch (Exception e) {

        }
    }

    private synchronized void fetchEstimatedTimeFromServer() {
        KoiAPIManager.getEstimatedTimeToReachPassenger(mTrip.getId(), new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                String estimatedTime = "";
                if (error == null) {
                    try {
                        JSONObject jsonObject = data.getJSONObject("data");
                        if (jsonObject.has("duration")) {
                            // The reply's duration is in seconds and floored to whole minutes: 150
                            // gives 2 with the plural unit, while 90 gives 1 and 30 gives 0, both
                            // with the singular unit. Without a duration field an empty string is
                            // shown.
                            long estTimeInMins = jsonObject.getLong("duration") / 60;
                            if (estTimeInMins > 1) {
                                estimatedTime = String.valueOf(estTimeInMins) + getString(R.string.time_unit_mins);
                            } else {
                                estimatedTime = String.valueOf(estTimeInMins) + getString(R.string.time_unit_min);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a reply without error updates the screen; the distance is passed empty.
                    onParsedData("", estimatedTime);
                }
            }
        });
    }


    /**
     * Refreshes the fragment to show trip details
     */

    private void updateTripFragment() {
        // Creates the trip fragment when needed, then refreshes it, rebuilds the pickup marker,
        // updates the header buttons and saves mTrip with KoiPersistenceStoreUtil.
        if (mTripFragment == null) {
            showTripFragment();
        }
        mTripFragment.updateViewForTrip();
        showTripStartingLocationInMap(false);
        updateHeaderRightButton();
        KoiPersistenceStoreUtil.saveTrip(mTrip);

    }


    public void onGoOnlineClicked() {
        // GPS is checked before network, and only with both available is the online request made
        // as a manual change.
        if (!KoiLocationManager.isGpsEnabled(this)) {
            KoiUtil.showGPSErrorMessage(this);
        } else if (!KoiUtil.isOnline()) {
            KoiUtil.showErrorMessage(this, KoiAPIManager.getNoNetworkError());
        } else {
            checkAndSetDriverOnlineInServer(true, true);
        }
    }


    /**
     * Method call from Screen which shows the views to contact client
     */
    public void onClickedContactClient() {
        showContactClientFragment();

    }

    /**
     * Method call from Screen which shows the views to cancel trip
     */
    public void onClickedCancelTrip() {
        showCancelTripFragment();
    }

    public void onTimeLapsed() {
        // When the response time runs out with no accept in flight, the request is rejected as if
        // the driver pressed engaged.
        if (!hasAcceptedClicked) {
            onClickedEngaged();
        }
    }


    /**
     * Method call from fragment to handle the call to accept the incoming trip.
     */
    public void onAcceptedTripRequest() {
        // Stops the sound and disables the trip fragment's buttons before the accept is sent.
        stopMediaPlayer();
        if (mTrip != null) {
            if(mTripFragment != null) {
                mTripFragment.disableButtons();
            }
            Log.d("APP", "TRIP onAcceptedTripRequest");
            updateTripAsAcceptedToServer();
        }
    }

    /**
     * Method call from fragment to handle the call to discard the incoming trip.
     */
    public void onClickedEngaged() {
        stopMediaPlayer();
        if (mTrip != null) {
            // When hidden the stored status is set to 1 at once, since onStatusChanged only stores
            // status 1 while hidden.
            if (!mVisible) {
                KoiApplication.getLoggedInDriver().setStatus(1);
            }
            if(mTripFragment != null) {
                mTripFragment.disableButtons();
            }
            updateRequestAsRejectedToServer();
        }
    }

    /**
     * Called when user arrives client spot
     */
    public void onArrivedAtClientSpot() {
        boolean distanceIsWithinArea = false;
        float results[] = new float[1];
        // Measures between the pickup marker and the driver marker, so both must exist; under 250
        // m the arrival is sent directly, otherwise the driver must confirm.
        Location.distanceBetween(mTravellerPosition.getPosition().latitude, mTravellerPosition.getPosition().longitude, mCurrentPositionMarker.getPosition().latitude, mCurrentPositionMarker.getPosition().longitude, results);
        if (results[0] < 250) {
            distanceIsWithinArea = true;
        }
        if (distanceIsWithinArea) {
            updateTripAsDriverArrivedToServer();
        } else {
            final AlertDialog.Builder builder = KoiUtil.getTripAlertMessage(this, getString(R.string.alert_message_not_arrived));
            // The negative button carries the "yes" label and sends the arrival; the positive "no"
            // button only closes the dialog.
            builder.setNegativeButton(getString(R.string.alert_action_yes), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    updateTripAsDriverArrivedToServer();
                }
            });
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.alert_action_no), null);

            builder.show();
        }
    }


    /**
     * method call from the Fragment to handle started trip event call
     */
    public void onStartedTrip() {
        Log.d("APP", "TRIP onStartedTrip");
        updateTripAsStartedToServer();
    }

    /**
     * Method call from Fragment to handle Trip end event.
     */
    public void onEndTrip() {
        // Distance is rounded to whole meters; the stored travelled time, in milliseconds, is cast
        // to int and divided by 1000, so 90,500 ms becomes 90 seconds.
        int distanceInMeters = Math.round(mTrip.getJourneyData().getDistanceTravelledInMeters());
        int durationInSeconds = (int) mTrip.getJourneyData().getTimeTravelled() / 1000;
        getReverseGeoCodesAndUpdateTripAsCompleted(distanceInMeters, durationInSeconds);
    }

    /**
     * Reverse geocodes the current position as the trip's end address and then updates the trip as completed in server.
     *
     * @param distanceInMeter : distance travelled in meters
     * @param durationInSeconds : duration of journey in seconds
     */
    private void getReverseGeoCodesAndUpdateTripAsCompleted(final int distanceInMeter, final int durationInSeconds) {
        // The driver's position is turned into an address in the background; when none is found
        // the raw coordinates become the end address. The completion call waits until then.
        showProgressBar();

        KoiReverseGeoCodingTask reverseGeoCodingTask = new KoiReverseGeoCodingTask(this, new KoiReverseGeoCodingTask.KoiReverseGeoCodingListener() {
            @Override
            public void onAddressReceived(Address address) {
                dismissProgressDialog();
                KoiAddress koiAddress;
                if (address != null) {
                    koiAddress = new KoiAddress(address);
                } else {
                    koiAddress = new KoiAddress(mCurrentPositionMarker.getPosition());
                }
                mTrip.getJourneyData().setEndAddress(koiAddress);
                updateTripAsCompletedToServer(distanceInMeter, durationInSeconds);

            }
        });
        reverseGeoCodingTask.execute(mCurrentPositionMarker.getPosition());

    }

    /**
     * Callback method from Contact Client screen.
     */

    public void onContactClientClosed() {
        onBackPressed();

    }

    public void onNavigateToTripClicked(int requestId) {
        // A reminder for another request than the loaded trip is refused with a toast and closed.
        if(mTrip!= null && mTrip.getId() != requestId){
            KoiUtil.showToastOnTop(this, getString(R.string.alert_trip_in_progress));
            onBackPressed();
            return;
        }
        // With the matching trip loaded, its alarm is removed and, unless its request was
        // cancelled, it moves to TRIP_STATUS_NAVIGATED locally. With none loaded, the scheduled
        // start is sent to the server, or only the alarm cleared when the request was cancelled.
        // The cancel flag is reset either way.
        if (mTrip != null) {
            KoiCalendarUtil.removeAlarm(this, requestId);
            if(!mHasScheduledRequestCancelled) {
                mTrip.setStatus(KoiTrip.TRIP_STATUS_NAVIGATED);
                KoiUtil.log("--state--", "navi");
                updateTripAfterApiCall();
            }
            mHasScheduledRequestCancelled = false;
            onBackPressed();
        } else {
            if(!mHasScheduledRequestCancelled) {
                updateScheduledTripAsStartedToServer(requestId);
            }else{
                KoiCalendarUtil.removeAlarm(this, requestId);
                onBackPressed();
            }
            mHasScheduledRequestCancelled = false;
        }
    }

    public void onSnoozeClicked(KoiCalendarEvent event) {
        // Replaces the event's alarm with a non-forced one.
        KoiCalendarUtil.removeAlarm(this, event.getRequestId());
        KoiCalendarUtil.addAlarm(this, event, false);
        // Another trip in progress just closes the reminder; an event over 30 minutes away closes
        // it and returns to the waiting or offline screen; within 30 minutes the reminder stays
        // but loses its snooze button.
        if(mTrip!= null && mTrip.getId() != event.getRequestId()){
            onBackPressed();
        }else if (event.getStartDate() - System.currentTimeMillis() > (30 * 60 * 1000)) {
            onBackPressed();
            if(isOnline()) {
                showWaitingForRequestFragment();
            }else{
                Log.d("APP", "KOI showOfflineFragment onSnoozeClicked");
                showOfflineFragment(false);
            }
        } else if (mCurrentStackedFragment != null && mCurrentStackedFragment instanceof KoiReminderFragment) {
            ((KoiReminderFragment) mCurrentStackedFragment).hideSnoozeButton();
        }
    }

    public void onDoNotWantToCancel() {
        onBackPressed();
    }

    /**
     * @param reason : reason for cancellation chosen by the driver
     */
    public void onSubmitCancellation(String reason) {
        updateTripAsCancelledToServer(reason);
    }

    /**
     * Callback method from Cancel trip Screen.
     */
    public void onCancelTripClosed() {
        onBackPressed();
    }

    /**
     * callback method from trip summary screen
     *
     * @param tripId : id of the finished trip
     * @param rating : rating given to the traveller
     */
    public void onTripFinishedClicked(int tripId, int rating) {
        sendFeedBackOfTravellerToServer(tripId, rating);

    }


    /**
     * @param doNotMove : true to show the trip summary instead of clearing the trip
     * @param needToShowMessage : true to show the trip cancelled screen
     * @param terminatedFromCMS : true if the trip was terminated from the CMS
     */
    public void finishCurrentTrip(boolean doNotMove, boolean needToShowMessage, boolean terminatedFromCMS) {
        // Stops the sound and removes the pickup marker before deciding what to show.
        stopMediaPlayer();
        if (mGoogleMap != null) {
            if (mTravellerPosition != null) {
                mTravellerPosition.remove();
                mTravellerPosition = null;
            }
        }
        // Both online switches become usable again whatever the trip state.
        mOnlineSwitch.setEnabled(true);
        mSlideMenuOnlineSwitch.setEnabled(true);
        if (mTrip != null) {
            // doNotMove false clears the trip first, which shows the waiting or offline screen,
            // and needToShowMessage then stacks the cancelled screen; doNotMove true keeps the
            // trip for its summary, fetching journey details first when the end address is
            // missing.
            if (!doNotMove) {
                finishTripAfterFeedback();
            }
            if (doNotMove) {
                KoiUtil.log("--state--", "finish");
                if (mTrip.getJourneyData() == null || mTrip.getJourneyData().getEndAddress() == null) {
                    getJourneyDetails();
                } else {
                    showTripSummaryFragment(mTrip);
                }
            } else if (needToShowMessage) {
                showTripCancelledFragment(terminatedFromCMS);
            }
            updateActionBarTitle();
        }
    }

    private void finishTripAfterFeedback() {
        // Stops watching the request status while mTrip is still set, then saves null and clears
        // the stored start time. Without network the driver goes to status 4 and offline;
        // otherwise back to waiting.
        KoiFireBaseManager.getSharedFireBaseManager().removeRequestStatusValueChangeListener(mTrip.getId());
        mTrip = null;
        KoiPersistenceStoreUtil.saveTrip(mTrip);
        KoiPersistenceStoreUtil.saveTripStartedTime(null);
        if (!KoiUtil.isOnline()) {
            KoiApplication.getLoggedInDriver().setStatus(4);
            setDriverAsOnline(false, false);
        } else {
            showWaitingForRequestFragment();
        }
    }

    public KoiTrip getTrip() {
        return mTrip;
    }


    private synchronized void checkAndSetDriverOnlineInServer(boolean goOnline, boolean manuallyChanged) {
        // Online request: status 4 goes to the server, status 1 only updates the screen, and any
        // other status keeps both switches on and shows waiting when no trip is loaded.
        if (goOnline) {
            Log.d("APP", "KOI checkAndSetDriverOnlineInServer goOnline " + goOnline);
            if (KoiApplication.getLoggedInDriver().getStatus() == 4) {
                setDriverOnlineInServer(goOnline, manuallyChanged,false);
            } else if (KoiApplication.getLoggedInDriver().getStatus() == 1) {
                setDriverAsOnline(goOnline, manuallyChanged);
                Log.d("APP", "KOI setDriverAsOnline(true, false) 5  "+ goOnline);
            } else {
                if (mTrip == null) {
                    showWaitingForRequestFragment();
                }
                disableAndUpdateOnlineSwitches(mSlideMenuOnlineSwitch, true);
                disableAndUpdateOnlineSwitches(mOnlineSwitch, true);
            }
        } else {
            // Offline request: status 1 goes to the server, status 4 only updates the screen, and
            // any other status forces both switches back on, so the driver cannot go offline in
            // that state.
            if (KoiApplication.getLoggedInDriver().getStatus() == 1) {
                Log.d("APP", "KOI setDriverOnlineInServer goOnline 1");
                setDriverOnlineInServer(goOnline, manuallyChanged,false);
            } else if (KoiApplication.getLoggedInDriver().getStatus() == 4) {
                setDriverAsOnline(goOnline, manuallyChanged);
                Log.d("APP", "KOI setDriverAsOnline(true, false) 6 goOnline "+ goOnline);
            } else {
                if (mTrip == null) {
                    showWaitingForRequestFragment();
                }
                disableAndUpdateOnlineSwitches(mSlideMenuOnlineSwitch, true);
                disableAndUpdateOnlineSwitches(mOnlineSwitch, true);
            }
        }
    }


    /**
     * Method to inform the server that driver is either set to offline or online
     * It calls regularly. When user login or deliberately goes online or automatically goes offline due to network failure
     *
     * @param goOnline : boolean value to indicate whether the driver should go online or offline
     * @param manuallyChanged : true if the driver changed the state himself
     * @param logout : true to log the driver out once the server is updated
     */
    private synchronized void setDriverOnlineInServer(final boolean goOnline, final boolean manuallyChanged,final boolean logout) {
        showProgressBar();
        if (goOnline) {
            Log.d("APP", "KOI setDriverOnlineInServer goOnline " + goOnline);
            KoiTrackingManager.sendAction(getString(R.string.analytics_category_driver), getString(R.string.analytics_action_go_online), "");
        } else {
            Log.d("APP", "KOI setDriverOnlineInServer goOnline " + goOnline);
            KoiTrackingManager.sendAction(getString(R.string.analytics_category_driver), getString(R.string.analytics_action_go_offline), "");
        }

        KoiAPIManager.setDriverOnline(goOnline, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                Log.d("APP", "KOI setDriverOnline 1 " + data);
                // On failure both switches go back to the opposite of the requested state and
                // Firebase listeners are re-added, undoing the switch change made before the call.
                if (error != null) {
                    KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                    Log.d("APP", "KOI setDriverOnline 2 " +error.getMessage());
                    disableAndUpdateOnlineSwitches(mOnlineSwitch, !goOnline);
                    disableAndUpdateOnlineSwitches(mSlideMenuOnlineSwitch, !goOnline);
                    KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
                } else {
                    if (goOnline) {
                        if (data != null) {
                            try {
                                JSONObject meta = KoiAPIManager.getMetaObject(data);
                                // Stores device minus server clock in seconds: a device at
                                // 1,000,010 and a server at 1,000,000 give 10. If parsing fails
                                // the error is logged and the stored status is left unchanged.
                                long time = meta.getLong("server_time");
                                long unixTime = System.currentTimeMillis() / 1000L;
                                long timeDifference = unixTime - time;
                                KoiApplication.setTimeDifference(timeDifference);
                                KoiApplication.getLoggedInDriver().setStatus(1);
                            } catch (JSONException e) {
                                Log.d("APP", "KOI setDriverOnline catch1 "+ e);
                            } catch (Exception e){
                                Log.d("APP", "KOI setDriverOnline catch2 "+ e);
                            }
                        }
                    } else {
                        KoiApplication.getLoggedInDriver().setStatus(4);
                    }
                    // After any accepted change, online or offline, the 0,0 position is published
                    // with the false flag.
                    KoiFireBaseManager.getSharedFireBaseManager().updateLocation(new LatLng(0, 0), false);
                    if(!logout) {
                        setDriverAsOnline(goOnline, manuallyChanged);
                        Log.d("APP", "KOI setDriverAsOnline(true, false) 7 goOnline "+ goOnline);
                    }else {
                        finishCurrentTrip(false,false,false);
                        KoiApplication.getLoggedInDriver().setStatus(4);
                        setDriverAsOnline(goOnline, manuallyChanged);
                        Log.d("APP", "KOI setDriverAsOnline(true, false) 8 goOnline "+ goOnline);
                        KoiFireBaseManager.getSharedFireBaseManager().removeAllValueChangeListeners();
                        KoiApplication.logout();
                        navigateToLogin();
                    }
                }
            }
        });
    }

    private void getDirecctionsDetails(int requestId, final boolean hasBeenViewed){
        showProgressBar();
        KoiAPIManager.getRequestDetails(requestId, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                // The reply is dropped when isOnline() is false.
                if (isOnline()) {
                    if (error != null) {
                        KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                    } else {
                        Log.d("APP", "DIRECCTIONS DETAILS "+ data);
                        // The parsed trip goes into tripToNavigate, not mTrip, and Google Maps
                        // navigation opens to its getLat and getLng coordinates; the same field
                        // later supplies the drop-off when a trip starts.
                        tripToNavigate = KoiParseUtil.parseResponse(data, tripToNavigate, hasBeenViewed);
                        Log.d("APP","NAVIGATION START_ADDRESS LAT "+ tripToNavigate.getLat());
                        Log.d("APP","NAVIGATION START_ADDRESS LON "+ tripToNavigate.getLng());

                        // Create a Uri from an intent string. Use the result to create an Intent.
                        {
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + tripToNavigate.getLat() + "," + tripToNavigate.getLng());

                            // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Make the Intent explicit by setting the Google Maps package
                            mapIntent.setPackage("com.google.android.apps.maps");

                            // Attempt to start an activity that can handle the Intent
                            startActivity(mapIntent);

                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches request details like status, client details etc from server.
     *
     * @param requestId : id of the request to fetch
     */
    private void getRequestDetailsFromServer(int requestId, final boolean hasBeenViewed) {
        Log.d("APP", "TRIP getRequestDetailsFromServer ");
         showProgressBar();
        KoiAPIManager.getRequestDetails(requestId, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                if (isOnline()) {
                    if (error != null) {
                        KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                    } else {
                        // Parses the reply into mTrip, passing the previous trip along; the
                        // scheduled-cancelled flag is read right after and steers
                        // onNavigateToTripClicked.
                        mTrip = KoiParseUtil.parseResponse(data, mTrip, hasBeenViewed);
                        mHasScheduledRequestCancelled = mTrip.isScheduled() && mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CANCELLED;
                        // A trip still at TRIP_STATUS_REQUESTED starts the looping request sound,
                        // which plays until an accept, reject or status change stops it.
                        if (mTrip != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_REQUESTED) {
                            startMediaPlayer();
                        }
                        // A started trip gets back its persisted path, its start point from the
                        // first saved fix, and its persisted toll gates.
                        if (mTrip != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED) {

                            String savedLocations = KoiPersistenceStoreUtil.readLocations(mTrip.getId());
                            mTrip.getJourneyData().setLocations(savedLocations);
                            ArrayList<LatLng> latLngs = mTrip.getJourneyData().getLocations();
                            if (latLngs.size() > 0) {
                                mTrip.getStartAddress().setLatLng(latLngs.get(0));
                            }
                            String savedTollgates = KoiPersistenceStoreUtil.readTollgates(mTrip.getId());
                            mTrip.getJourneyData().setTollgates(savedTollgates);
                        }
                        // An accepted trip fetched without hasBeenViewed is treated as a reached
                        // scheduled time.
                        if (!hasBeenViewed) {
                            if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_ACCEPTED) {
                                onScheduledTimeReached(new KoiCalendarEvent(mTrip));
                            }
                       }
                        // The trip's request status is watched and both switches are locked; an
                        // ended trip is put in feedback state before the shared update.
                        KoiFireBaseManager.getSharedFireBaseManager().addRequestStatusValueChangeListener(mTrip.getId());
                        mOnlineSwitch.setEnabled(false);
                        mSlideMenuOnlineSwitch.setEnabled(false);
                        if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_ENDED) {
                            mTrip.setInFeedBackState(true);
                        }
                        updateTripAfterApiCall();
                    }
                }
            }
        });
    }

    /**
     * Calls server API to update the trip as accepted in server and depending upon response, updates trip status as applicable.
     */
    private void updateTripAsAcceptedToServer() {
        Log.d("APP", "TRIP updateTripAsAcceptedToServer");
        // Clears the request notification and sound first; nothing is sent when no trip is loaded
        // or its request is already cancelled.
        NotificationManager notifymgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifymgr.cancel(NOTIFICATION_ID);
        stopMediaPlayer();
        if (mTrip != null && mTrip.getRequestStatus() != KoiTrip.REQUEST_STATUS_CANCELLED) {
            hasAcceptedClicked = true;
            // Sends response code 3 for an accept; updateRequestAsRejectedToServer sends 5.
            respondToTripRequest(mTrip.getId(), 3, new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    hasAcceptedClicked = false;
                    dismissProgressDialog();
                    if (isOnline()) {
                        // Any error finishes the trip locally without the cancelled screen and
                        // shows the server message.
                        if (error != null) {
                            if (mTrip != null && mTrip.getRequestStatus() != KoiTrip.REQUEST_STATUS_ACCEPTED) {

                            }
                            finishCurrentTrip(false, false, false);
                            KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                        } else {
                            if (mTrip != null && data != null) {
                                // An immediate trip takes the journey from the reply and goes to
                                // TRIP_STATUS_NAVIGATED. A scheduled trip becomes
                                // TRIP_STATUS_ACCEPTED while a background thread writes the
                                // calendar event: under 30 minutes to start it is handled on the
                                // UI thread at once, otherwise an alarm is set.
                                if (!mTrip.isScheduled()) {
                                    JSONObject tripObject = null;
                                    try {
                                        tripObject = data.getJSONObject("data");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    KoiJourney journey = new KoiJourney(tripObject);
                                    mTrip.setJourneyData(journey);
                                    mTrip.setStatus(KoiTrip.TRIP_STATUS_NAVIGATED);
                                } else {
                                    Thread thread = new Thread(){
                                        @Override
                                        public void run() {
                                            boolean force = true;
                                            final KoiCalendarEvent event = new KoiCalendarEvent(mTrip);
                                            long id = KoiCalendarUtil.pushAppointmentsToCalender(event, true);
                                            event.setEventId(id);
                                            // more than 30 minutes left: remind later through an alarm
                                            if (event.getStartDate() - System.currentTimeMillis() >= (30 * 60 * 1000)) {
                                                force = false;
                                            }
                                            if(force){
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        onScheduledTimeReached(event);
                                                    }
                                                });
                                            }else{
                                                KoiCalendarUtil.addAlarm(KoiMainActivity.this, event, force);
                                            }
                                        }
                                    };
                                    thread.start();
                                    mTrip.setStatus(KoiTrip.TRIP_STATUS_ACCEPTED);
                                }
                                updateTripAfterApiCall();
                                KoiTrackingManager.sendAction(getString(R.string.analytics_category_booking), getString(R.string.analytics_action_accepted), "");
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Calls server API to update the trip as rejected in server and depending upon response, updates trip status as applicable.
     * This can be fired manually or automatically, if we have not responded within some time.
     */
    private void updateRequestAsRejectedToServer() {
        Log.d("APP", "TRIP updateRequestAsRejectedToServer ");
        NotificationManager notifymgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The request notification is cleared even with no trip loaded. On success the trip is
        // marked rejected and updateTripAfterApiCall finishes it; on error it is finished
        // directly.
        notifymgr.cancel(NOTIFICATION_ID);
        if (mTrip != null) {
            showProgressBar();
            respondToTripRequest(mTrip.getId(), 5, new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    dismissProgressDialog();
                    if (isOnline()) {
                        if (error != null) {
                            finishCurrentTrip(false, false, false);

                            KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                        } else {
                            if (mTrip != null) {
                                mTrip.setStatus(KoiTrip.TRIP_STATUS_REJECTED);
                                updateTripAfterApiCall();
                                KoiTrackingManager.sendAction(getString(R.string.analytics_category_booking), getString(R.string.analytics_action_engaged), "");
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Calls the server API to respond to trip request
     *
     * @param requestId : request or trip id to respond
     * @param response : response
     * @param handler : callback handler to get the response
     */
    private void respondToTripRequest(int requestId, int response, KoiAPIManager.KoiApiHandler handler) {
        Log.d("APP", "TRIP respondToTripRequest ");
        showProgressBar();
        KoiAPIManager.sendResponseToRequest(requestId, KoiApplication.getLoggedInDriver().getId(), response, handler);
    }

    public void updateScheduledTripAsStartedToServer(final int requestId) {
        Log.d("APP", "TRIP updateScheduledTripAsStartedToServer ");
        showProgressBar();
        // On success the alarm is removed and the trip's details fetched, which opens navigation;
        // an error only shows a toast.
        KoiAPIManager.updateScheduledTripAsStarted(requestId, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                Log.d("APP", "V2 updateScheduledTripAsStartedToServer "+ data);
                dismissProgressDialog();
                if (error != null) {
                    KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                } else {
                    KoiCalendarUtil.removeAlarm(KoiMainActivity.this, requestId);
                    getDirecctionsDetails(requestId,false);
                }
            }
        });
    }

    /**
     * Calls server API to update the accepted/confirmed trip as current trip started.
     */
    private void updateTripAsStartedToServer() {
        Log.d("APP", "TRIP updateTripAsStartedToServer ");
        stopMediaPlayer();
        if (mTrip != null) {
            showProgressBar();
            KoiAPIManager.updateTripAsStarted(mTrip.getId(), new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    dismissProgressDialog();
                    if (isOnline()) {
                        // An error still counts as started when the request status already reads
                        // REQUEST_STATUS_STARTED; a cancelled request instead finishes the trip
                        // with the cancelled screen.
                        if (error != null) {
                            KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                            if (mTrip != null) {
                                KoiUtil.showToast(KoiMainActivity.this, mTrip.getId() + "");
                                if (mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CANCELLED) {
                                    finishCurrentTrip(false, true, false);
                                } else if (mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_STARTED) {
                                    mTrip.setStatus(KoiTrip.TRIP_STATUS_STARTED);
                                    mTrip.getStartAddress().setLatLng(mCurrentPositionMarker.getPosition());
                                    mTrip.getJourneyData().getLocations().add(mCurrentPositionMarker.getPosition());
                                    Date date = new Date();
                                    mTrip.getJourneyData().setStartDateString(KoiUtil.getKoiDateString(date));
                                    KoiPersistenceStoreUtil.saveTripStartedTime(date);
                                    updateTripAfterApiCall();

                                    Log.d("APP", "TRIP updateTripAfterApiCall tripToNavigate ");
                                    Log.d("APP", "TRIP updateTripAfterApiCall tripToNavigate " + tripToNavigate);
                                    if (tripToNavigate != null) {
                                        Uri gmmIntentUri;
                                        if (tripToNavigate.getDropLat() != null) {
                                            gmmIntentUri = Uri.parse("google.navigation:q=" + tripToNavigate.getDropLat() + "," + tripToNavigate.getDropLng());
                                        } else {
                                            gmmIntentUri = Uri.parse("google.navigation:q=" + tripToNavigate.getDropOff());
                                        }

                                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        // Make the Intent explicit by setting the Google Maps package
                                        mapIntent.setPackage("com.google.android.apps.maps");

                                        // Attempt to start an activity that can handle the Intent
                                        startActivity(mapIntent);
                                    }

                                }
                            }
                        } else {
                            // Starting records the driver's position as the trip start and first
                            // path point and saves the start time, then opens navigation for
                            // tripToNavigate if one was fetched: to its drop-off coordinates when
                            // known, otherwise with its drop-off text as the query.
                            if (mTrip != null) {
                                mTrip.setStatus(KoiTrip.TRIP_STATUS_STARTED);
                                mTrip.getStartAddress().setLatLng(mCurrentPositionMarker.getPosition());
                                mTrip.getJourneyData().getLocations().add(mCurrentPositionMarker.getPosition());
                                Date date = new Date();
                                mTrip.getJourneyData().setStartDateString(KoiUtil.getKoiDateString(date));
                                KoiPersistenceStoreUtil.saveTripStartedTime(date);
                                updateTripAfterApiCall();

                                Log.d("APP", "TRIP updateTripAfterApiCall tripToNavigate ");
                                Log.d("APP", "TRIP updateTripAfterApiCall tripToNavigate " + tripToNavigate);
                                if (tripToNavigate != null) {
                                    Uri gmmIntentUri;
                                    if (tripToNavigate.getDropLat() != null) {
                                        gmmIntentUri = Uri.parse("google.navigation:q=" + tripToNavigate.getDropLat() + "," + tripToNavigate.getDropLng());
                                    } else {
                                        gmmIntentUri = Uri.parse("google.navigation:q=" + tripToNavigate.getDropOff());
                                    }

                                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    // Make the Intent explicit by setting the Google Maps package
                                    mapIntent.setPackage("com.google.android.apps.maps");

                                    // Attempt to start an activity that can handle the Intent
                                    startActivity(mapIntent);
                                }
                            }
                        }
                    }
                }
            });
        }

    }


    /**
     * Calls server API to update the driver's arrived at trip start location to server and depending upon response, updates trip status as applicable.
     */
    private void updateTripAsDriverArrivedToServer() {
        Log.d("APP", "TRIP updateTripAsDriverArrivedToServer ");
        stopMediaPlayer();
        if (mTrip != null) {

            // Before the call the scheduled alarm is removed, the pickup moved to the driver's
            // actual position, and the camera re-centred there.
            if (mTrip.isScheduled()) {
                KoiCalendarUtil.removeAlarm(KoiMainActivity.this, mTrip.getId());
            }
            mTrip.getStartAddress().setLatLng(mCurrentPositionMarker.getPosition());
            showCurrentLocationInMap(mCurrentPositionMarker.getPosition(), true, false, false);
            showProgressBar();
            KoiAPIManager.updateTripAsDriverArrived(mTrip.getId(), new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    dismissProgressDialog();
                    if (isOnline()) {
                        // An error is still taken as arrival when the request status already reads
                        // REQUEST_STATUS_ARRIVED; a cancelled request instead finishes the trip
                        // with the cancelled screen.
                        if (error == null || (mTrip != null && mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_ARRIVED)) {

                            if (mTrip != null) {
                                mTrip.setStatus(KoiTrip.TRIP_STATUS_ARRIVED);
                                updateTripAfterApiCall();
                            }
                        } else {
                            KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                            if (mTrip != null) {
                                if (mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CANCELLED) {
                                    finishCurrentTrip(false, true, false);
                                } else if (mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_ARRIVED) {
                                    mTrip.setStatus(KoiTrip.TRIP_STATUS_ARRIVED);
                                    updateTripAfterApiCall();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Calls the API to update trip as cancelled.
     *
     * @param reason : reason for cancellation entered by user
     */
    private void updateTripAsCancelledToServer(String reason) {
        Log.d("APP", "TRIP updateTripAsCancelledToServer ");

        if (mTrip != null) {
            showProgressBar();
            KoiAPIManager.cancelTrip(mTrip.getId(), reason, new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    dismissProgressDialog();
                    if (isOnline()) {
                        if (error != null) {
                            KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                            if (mTrip != null) {
                                KoiUtil.showToast(KoiMainActivity.this, mTrip.getId() + "");
                                if (mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CANCELLED) {
                                    finishCurrentTrip(false, true, false);
                                }
                            }
                        } else {
                            if (mTrip != null) {
                                // A scheduled trip loses its alarm; the trip is marked rejected so
                                // updateTripAfterApiCall finishes it, and the emergency analytics
                                // label is used only for the reason "emergency", ignoring case.
                                if (mTrip.isScheduled()) {
                                    KoiCalendarUtil.removeAlarm(KoiMainActivity.this, mTrip.getId());
                                }
                                mTrip.setStatus(KoiTrip.TRIP_STATUS_REJECTED);
                                updateTripAfterApiCall();
                                if (reason.equalsIgnoreCase("emergency")) {
                                    KoiTrackingManager.sendAction(getString(R.string.analytics_category_booking), getString(R.string.analytics_action_cancelled), getString(R.string.analytics_label_cancel_reason_emergency));
                                } else {
                                    KoiTrackingManager.sendAction(getString(R.string.analytics_category_booking), getString(R.string.analytics_action_cancelled), getString(R.string.analytics_label_cancel_reason_showup));
                                }
                            }
                        }
                    }
                }
            });
            // Closes the cancel screen right away, without waiting for the reply.
            onBackPressed();
        }

    }

    /**
     * Calls the API to update trip as completed.
     *
     * @param distanceInMeter  : distance travelled in meters
     * @param durationInSeconds : duration of journey in seconds
     */
    private void updateTripAsCompletedToServer(int distanceInMeter, int durationInSeconds) {
        Log.d("APP", "TRIP updateTripAsCompletedToServer ");

        if (mTrip != null) {
            showProgressBar();
            KoiAPIManager.updateTripAsCompleted(mTrip.getId(), mTrip.getJourneyData(), distanceInMeter, durationInSeconds, new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    dismissProgressDialog();
                    if (isOnline()) {
                        // On error a request status of REQUEST_STATUS_COMPLETED still ends the
                        // trip, fetching the journey from the server for the summary; a cancelled
                        // one finishes with the cancelled screen.
                        if (error != null) {
                            KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                            if (mTrip != null) {
                                KoiUtil.showToast(KoiMainActivity.this, mTrip.getId() + "");
                                if (mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_CANCELLED) {
                                    finishCurrentTrip(false, true, false);
                                } else if (mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_COMPLETED) {
                                    mTrip.setStatus(KoiTrip.TRIP_STATUS_ENDED);
                                    getJourneyDetails();
                                }
                            }
                        } else {
                            // On success the returned journey replaces the local one, and
                            // TRIP_STATUS_ENDED makes updateTripAfterApiCall show the summary.
                            if (mTrip != null) {
                                JSONObject tripObject = null;
                                try {
                                    tripObject = data.getJSONObject("data");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                KoiJourney journey = new KoiJourney(tripObject);
                                mTrip.setJourneyData(journey);
                                mTrip.setStatus(KoiTrip.TRIP_STATUS_ENDED);
                                updateTripAfterApiCall();
                                KoiTrackingManager.sendAction(getString(R.string.analytics_category_booking), getString(R.string.analytics_action_completed), "");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Calls API to fetch journey details based on tripId and show the summary screen once data is fetched.
     */
    private void getJourneyDetails() {
        Log.d("APP", "TRIP getJourneyDetails ");
        if (mTrip != null) {
            showProgressBar();
            KoiAPIManager.getJourneyDetails(mTrip.getId(), new KoiAPIManager.KoiApiHandler() {
                @Override
                public void onResponseReceived(KoiError error, JSONObject data) {
                    dismissProgressDialog();
                    if (isOnline()) {
                        if (error != null) {
                            KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                            if (mTrip != null) {
                                KoiUtil.showToast(KoiMainActivity.this, mTrip.getId() + "");
                            }
                        } else {
                            // If "data" is missing the parse error is printed and the journey is
                            // built from null before the summary is shown.
                            if (mTrip != null) {
                                JSONObject tripObject = null;
                                try {
                                    tripObject = data.getJSONObject("data");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                KoiJourney journey = new KoiJourney(tripObject);
                                mTrip.setJourneyData(journey);
                                mTrip.setStatus(KoiTrip.TRIP_STATUS_ENDED);
                                showTripSummaryFragment(mTrip);
                            }
                        }
                    }
                }
            });
        }
    }


    private void sendFeedBackOfTravellerToServer(int tripId, int rating) {
        showProgressBar();
        KoiAPIManager.sendFeedback(tripId, rating, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                // The trip is cleared and the summary closed only after the rating is accepted; an
                // error keeps the summary open.
                if (error != null) {
                    KoiUtil.showToastOnTop(KoiMainActivity.this, error.getMessage());
                } else {
                    finishTripAfterFeedback();
                    onBackPressed();
                }
            }
        });
    }


    public void fetchScheduledTrips(final KoiScheduledTripsFragment listener) {
        showProgressBar();
        KoiAPIManager.getScheduledTrips(KoiApplication.getLoggedInDriver().getId(), new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                // Trips are parsed in order; a parse error stops the loop but the trips parsed so
                // far are still delivered. An API error skips the listener.
                if (error == null) {
                    ArrayList<KoiTrip> scheduledTrips = new ArrayList<>();
                    try {
                        JSONArray tripsArray = data.getJSONArray("data");
                        Log.d("APP", "KOI SCHEDULED TRIP scheduledTripsJsonArray " + tripsArray);
                        for (int i = 0; i < tripsArray.length(); i++) {
                            JSONObject tripJson = tripsArray.getJSONObject(i);
                            KoiTrip trip = new KoiTrip(tripJson);
                            scheduledTrips.add(trip);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFetchedScheduledTrips(scheduledTrips);
                }
            }
        });
    }

    public void confirmTrip(int requestId, int status, final KoiScheduledTripsFragment listener) {
        Log.d("APP", "TRIP confirmTrip ");
        showProgressBar();
        KoiAPIManager.tripConfirm(requestId, status, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                // A successful confirmation stacks a fresh scheduled trips screen.
                if (error == null) {
                    Log.d("APP", "TRIP CONFIRMED " + data);
                    showScheduledTripsFragment();
                }
            }
        });
    }

    public void fetchSurgePlaceList(final KoiHeatMapFragment listener) {
        showProgressBar();
        KoiAPIManager.getSurgePlaceList(new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                Log.d("APP", "KOI fetchSurgePlaceList data " + data);
                dismissProgressDialog();
                if (error == null) {
                    // Gson maps the whole reply onto KoiSurgeAreas; any failure leaves the list
                    // null and the listener receives that null. An API error skips the listener.
                    List<KoiSurgeAreas.DriverData> surgeAreasList = null;
                    try {
                        Gson gson = new Gson();
                        KoiSurgeAreas koiSurgeAreas = gson.fromJson(data.toString(), KoiSurgeAreas.class);
                        surgeAreasList = koiSurgeAreas.getData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("APP", "KOI fetchSurgePlaceList e " + e);
                    }
                    listener.onFetchedSurgePlaceList(surgeAreasList);
                }
            }
        });
    }

    public void fetchSurgePlaceListForWaiting(final KoiWaitingForRequestFragment listener) {
        showProgressBar();
        KoiAPIManager.getSurgePlaceList(new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                if (error == null) {
                    // Same parsing as fetchSurgePlaceList, delivered to the waiting fragment
                    // instead.
                    List<KoiSurgeAreas.DriverData> surgeAreasList = null;
                    try {
                        Gson gson = new Gson();
                        KoiSurgeAreas koiSurgeAreas = gson.fromJson(data.toString(), KoiSurgeAreas.class);
                        surgeAreasList = koiSurgeAreas.getData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.onFetchedSurgePlaceList(surgeAreasList);
                }
            }
        });
    }

    /**
     * Updates views based on trip (like updating text fields, buttons etc. based on trip status
     * Also Shows various fragments based on Trip and its status. (likewise enter trip summary and popup different fragments based on trip status).
     */
    private void updateTripAfterApiCall() {

        // Refreshes the driver marker icon for the new trip state, ignoring any exception.
        try {
            if (mCurrentPositionMarker != null) {
                mCurrentPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(KoiApplication.getLoggedInDriver().getCurrentPositionDrawable(mTrip)));
            }
        }catch (Exception e){
            ;
        }
        updateActionBarTitle();
        // updateTripFragment runs before the status check, so even a rejected or ended trip is
        // drawn and saved once before it is finished.
        updateTripFragment();
        // Rejected trips are finished without the cancelled screen, navigated and started trips
        // get distance and time, and ended trips go to the summary.
        if (mTrip != null) {
            if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_REJECTED) {
                finishCurrentTrip(false, false, false);
            } else if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_NAVIGATED) {
                fetchDistanceAndDuration();
            } else if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED) {
                fetchDistanceAndDuration();
            } else if (mTrip.getStatus() == KoiTrip.TRIP_STATUS_ENDED) {
                finishCurrentTrip(true, false, false);
            }
        }
    }

    @Override
    public void onParsedData(final String distance, final String duration) {

        // Runs on the UI thread. For a navigated trip the values are distance and time left to the
        // passenger; for a started one they are distance and time travelled, and the remaining
        // values are set to "0".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTrip != null && mTrip.getJourneyData() != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_NAVIGATED) {
                    mTrip.getJourneyData().setDistanceRemainingToReachClient(distance);
                    mTrip.getJourneyData().setDurationRemainingToReachClient(duration);

                    updateTripFragment();

                }
                if (mTrip != null && mTrip.getJourneyData() != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED) {
                    mTrip.getJourneyData().setDistanceTravelled(distance);
                    mTrip.getJourneyData().setDurationTravelled(duration);

                    mTrip.getJourneyData().setDistanceRemainingToReachClient("0");
                    mTrip.getJourneyData().setDurationRemainingToReachClient("0");
                    updateTripFragment();
                }

            }
        });

    }


    @Override
    public void onNetworkAvailabilityChanged(boolean available) {
        super.onNetworkAvailabilityChanged(available);
        try {
            if (KoiApplication.getLoggedInDriver() != null) {
                // The ongoing notification is refreshed on network loss, or on any change while a
                // trip is loaded, showing offline exactly when the network is down.
                if (!KoiUtil.isOnline() || mTrip != null) {
                    showOfflineNotification(!KoiUtil.isOnline());
                }

                // Losing network forces a status-1 driver offline on screen and remembers it was
                // the network; other statuses only get a toast.
                if (!KoiUtil.isOnline() && !(mCurrentFragment instanceof KoiOfflineFragment)) {
                    if (KoiApplication.getLoggedInDriver().getStatus() == 1) {
                        KoiApplication.getLoggedInDriver().setStatus(4);
                        goneOfflineBecauseOfNetwork = true;
                        setDriverAsOnline(false, false);
                        Log.d("APP", "KOI setDriverAsOnline(true, false) 9 goOnline false");
                    } else {
                        KoiUtil.showToastOnTop(this, getString(R.string.error_no_network));
                    }
                }
                // Regained network with the offline screen showing re-adds Firebase listeners, so
                // a server status change can bring the driver back.
                if (KoiUtil.isOnline() && mCurrentFragment instanceof KoiOfflineFragment) {
                    KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
                }
            }
        } catch (Exception e) {
            ;
        }
    }


    @Override
    public void onProviderChanged(boolean available) {
        if (!available && !(mCurrentFragment instanceof KoiOfflineFragment)) {
        }
        // GPS loss only shows the warning; the online state is not changed here.
        if (!available) {
            showGPSNotAvailableMessage();
        } else {
            hideGPSNotAvailableMessage();
        }
        if (KoiUtil.isOnline() && mCurrentFragment instanceof KoiOfflineFragment) {
            KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Both online switches land here; the slide menu one also closes the menu. Turning off
        // updates the screen to offline before checkAndSetDriverOnlineInServer decides on a server
        // call; turning on goes straight to that check.
        if (buttonView == mSlideMenuOnlineSwitch) {
            if (mSlideMenu != null && mSlideMenu.isMenuShowing()) {
                mSlideMenu.showContent(true);
            }
        }
        changeSliderThumbAndTracks(isChecked);
        if (!isChecked) {
            setDriverAsOnline(false, true);
            Log.d("APP", "KOI setDriverAsOnline(true, false) 11 goOnline false");
        }
        checkAndSetDriverOnlineInServer(isChecked, true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void changeSliderThumbAndTracks(boolean isChecked) {
        // Track drawables are set only on API 16 and above, and both switches always get the same
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isChecked) {
                mOnlineSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_checked));
                mSlideMenuOnlineSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_checked));
            } else {
                mOnlineSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_not_checked));
                mSlideMenuOnlineSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_not_checked));
            }
        }
    }

    public void onClickedScheduledEvent(KoiCalendarEvent event) {
        if (event != null) {
            Log.d("APP","PICKUP_REMINDER "+ event.getJson());
            Log.d("APP","PICKUP_REMINDER clientAddress "+ event.getClientAddress());
            // Shows the reminder with no notification fallback.
            showReminderFragment(event, false);
        }
    }

    /**
     * Method invoked when scheduld time reached
     *
     * @param event : event whose time reached
     */
    public void onScheduledTimeReached(KoiCalendarEvent event) {
        // When visible the trip screen is shown first. The scheduled start goes to the server
        // unless a trip is loaded while the driver has status 3 and that trip is not this event's
        // accepted, still-scheduled request; the reminder is then stacked.
        if (mVisible) {
            showTripFragment();
            if (mTrip == null || (KoiApplication.getLoggedInDriver().getStatus() != 3 || (mTrip != null && mTrip.isScheduled() && event.getRequestId() == mTrip.getId() && mTrip.getStatus() == KoiTrip.TRIP_STATUS_ACCEPTED && mTrip.getRequestStatus() == KoiTrip.REQUEST_STATUS_SCHEDULED))) {
                updateScheduledTripAsStartedToServer(event.getRequestId());
            }
            showReminderFragment(event, true);
        } else {
            // When hidden the event is kept for onResume if no trip is loaded or it is this same
            // accepted scheduled trip, and the activity is brought forward without a notification.
            if (mTrip == null || (mTrip != null && mTrip.isScheduled() && mTrip.getStatus() == KoiTrip.TRIP_STATUS_ACCEPTED && mTrip.getId() == event.getRequestId())) {
                mResumedFromCalendarEvent = true;
                mResumedCalendarEvent = event;
            }
            showNotification(null, true, false, false);
        }
    }

    /**
     * Method invoked when layout in trip fragment is about to change. This is invoked so as to change the padding of google map
     *
     * @param bottom : bottom value of layout
     */
    public void onBottomLayoutChanged(int bottom) {
        changeMapPadding(bottom);
    }

    /**
     * Will get invoked when clicked on Resume Button which gets displayed when user drags map.
     */
    public void onResumeClicked(boolean setTargetZoom) {
        // Hides the resume button, then centres on the driver during a started trip, or on the
        // pickup marker otherwise.
        if (mCurrentFragment instanceof KoiTripFragment) {
            KoiViewUtil.setViewVisible(((KoiTripFragment) mCurrentFragment).getResumeButton(), false);
        }

        if (mTrip != null && mCurrentPositionMarker != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED) {
            showCurrentLocationInMap(mCurrentPositionMarker.getPosition(), true, setTargetZoom, false);
        } else {
            showTripStartingLocationInMap(true);
        }
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Only with a trip: the reference marker is the driver during a started or arrived trip
        // and the pickup otherwise. A camera target more than 10 m from it shows the resume
        // button; with no reference marker the button is hidden.
        if (mTrip != null) {
            boolean isQuitePannedFromCurrentLocation;
            boolean showResumeButton = false;
            Marker workingMarker;
            if (mTrip != null && mCurrentPositionMarker != null && (mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED || mTrip.getStatus() == KoiTrip.TRIP_STATUS_ARRIVED)) {
                workingMarker = mCurrentPositionMarker;
            } else {
                workingMarker = mTravellerPosition;
            }
            if (workingMarker != null) {
                float results[] = new float[1];
                Location.distanceBetween(workingMarker.getPosition().latitude, workingMarker.getPosition().longitude, cameraPosition.target.latitude, cameraPosition.target.longitude, results);

                if (results[0] > 10) {
                    isQuitePannedFromCurrentLocation = true;
                } else {
                    isQuitePannedFromCurrentLocation = false;
                }
                showResumeButton = isQuitePannedFromCurrentLocation;
            }

            if (mCurrentFragment instanceof KoiTripFragment) {
                KoiViewUtil.setViewVisible(((KoiTripFragment) mCurrentFragment).getResumeButton(), showResumeButton);
            }
        }
    }

    /**
     * Estimated time left to reach traveller will be get updated every 30 seconds. This starts the timer at first and fetches the details
     */
    private void startEstimatedArrivalUpdateTimer() {
        // Runs only for a navigated trip, and a second call while the timer exists does nothing.
        // The first tick fires at once and then every 30,000 ms.
        if (mTrip == null || mTrip.getStatus() != KoiTrip.TRIP_STATUS_NAVIGATED) {
            cancelTimer();
        } else {
            if (mEstimatedTimeUpdateTimer == null) {
                mEstimatedTimeUpdateTimer = new Timer();
                mEstimatedTimeUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick is posted to mHandler so the trip check and the API call run
                        // on the main thread; the timer cancels itself once the trip leaves
                        // TRIP_STATUS_NAVIGATED.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mTrip != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_NAVIGATED) {
                                    fetchEstimatedTimeFromServer();
                                } else {
                                    cancelTimer();
                                }
                            }
                        });

                    }
                }, 0, 30000L);
            }
        }
    }

    /**
     * Method to cancel the timer that fetches the estimated time to reach
     */
    private void cancelTimer() {
        // Nulling the field lets startEstimatedArrivalUpdateTimer create a new timer next time.
        if (mEstimatedTimeUpdateTimer != null) {
            mEstimatedTimeUpdateTimer.cancel();
        }
        mEstimatedTimeUpdateTimer = null;
    }

    @Override
    protected String getScreenName() {
        return "KoiMapActivity";
    }

    /**
     * Last toll gate that beeped; entering the same gate again in a row shows its name but plays
     * no beep.
     */
    KoiTollGateTracker prevTracker;

    @Override
    public void onTollGateEntered(String tollGateKey, LatLng latLng) {
        KoiTollGateTracker gateTracker = new KoiTollGateTracker(latLng, tollGateKey);
        // Only gates that resolve to a known toll gate with an id are handled.
        if (gateTracker != null && gateTracker.getTollGate() != null && gateTracker.getTollGate().getId() != null) {
            String message = gateTracker.getTollGate().getName();
            if (message.length() > 0) {
                KoiUtil.showToastOnTop(this, message);
            }

            // Equality is by KoiTollGateTracker.equals, so a repeat of the previous gate stays
            // silent; a failing ringtone is only printed.
            if (prevTracker == null || !prevTracker.equals(gateTracker)) {
                try {
                    Uri beepUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), beepUri);
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prevTracker = gateTracker;
            }
            // During a started trip any equal earlier entry is removed, so each gate appears once,
            // at the end, and the list is saved as JSON under the trip id for
            // getRequestDetailsFromServer to restore.
            if (mTrip != null && mTrip.getStatus() == KoiTrip.TRIP_STATUS_STARTED && mTrip.getJourneyData() != null) {
                ArrayList<KoiTollGateTracker> passedTollGates = mTrip.getJourneyData().getPassedTollGates();
                Iterator<KoiTollGateTracker> trackerIterator = passedTollGates.iterator();
                while (trackerIterator.hasNext()) {
                    KoiTollGateTracker tracker = trackerIterator.next();
                    if (tracker.equals(gateTracker)) {
                        trackerIterator.remove();
                    }
                }
                mTrip.getJourneyData().getPassedTollGates().add(gateTracker);
                Gson gson = new Gson();
                String json = gson.toJson(mTrip.getJourneyData().getPassedTollGates());
                KoiPersistenceStoreUtil.writeTollgates(json, mTrip.getId());
            }
        }
    }

    @Override
    public void finish() {
        // Stops the request sound whenever the activity finishes.
        stopMediaPlayer();
        super.finish();
    }

    public void updateActionBarTitle() {
        if (mTitleTv != null) {
            // Drivers with type id 2 get a title from the loaded trip's type id or, without a
            // trip, from their current type, where 1 gives the combined title at 20 sp; every
            // other driver gets the fixed title at 26 sp.
            if (KoiApplication.getLoggedInDriver().getKoiTypeId() == 2) {
                if (mTrip != null) {
                    if (mTrip.getKoiTypeId() == 2) {
                        mTitleTv.setText("KOI 32");
                    } else {
                        mTitleTv.setText("KOI 18");
                    }
                    mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                } else {
                    if (KoiApplication.getLoggedInDriver().getCurrentType() == 1) {
                        mTitleTv.setText("KOI 18/32");
                        mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    } else {
                        mTitleTv.setText("KOI 32");
                        mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    }
                }
            } else {
                mTitleTv.setText("KOI 18");
                mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            }
        }
    }

    public void fetchEarningHistory(final KoiEarningHistoryFragment listener) {
        showProgressBar();
        // Sends today's date in yyyy-MM-dd form. A reply without "data" passes a null earning to
        // the listener; an API error skips it.
        String stringDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        KoiAPIManager.getEarningHistory(KoiApplication.getLoggedInDriver().getId(), stringDate, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                if (error == null) {
                    KoiEarning earning = null;
                    try {
                        JSONObject earningObject = data.getJSONObject("data");
                        Gson gson = new Gson();
                        earning = gson.fromJson(earningObject.toString(), KoiEarning.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFetchedEarningHistory(earning);
                }
            }
        });
    }

    public void fetchCompletedRidesHistory(final KoiScheduledTripsFragment listener) {
        showProgressBar();
        // Same date and parsing as fetchEarningHistory, delivered to the scheduled trips fragment.
        String stringDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        KoiAPIManager.getRidesHistory(KoiApplication.getLoggedInDriver().getId(), stringDate, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject data) {
                dismissProgressDialog();
                if (error == null) {
                    KoiEarning earning = null;
                    try {
                        JSONObject earningObject = data.getJSONObject("data");
                        Gson gson = new Gson();
                        earning = gson.fromJson(earningObject.toString(), KoiEarning.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFetchedCompletedRidesHistory(earning);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once granted, location is connected, the listener set and the map requested;
                    // a denial leaves the map unloaded until the next onCreate asks again.
                    KoiLocationManager.getSharedLocationManager(this).connect();
                    KoiLocationManager.getSharedLocationManager(this).setListener(this);
                    ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                            .getMapAsync(this);
                }
                return;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Sets up the map, then feeds the default location and then the last known one through
        // onLocationUpdateReceived without publishing either, so the driver marker is placed
        // before real fixes arrive; a null last location is ignored there.
        mGoogleMap = googleMap;
        if (mGoogleMap != null) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.setOnCameraChangeListener(this);
            addGroundOverlay();
            changeMapPadding(0);
            onLocationUpdateReceived(KoiLocationManager.getDefaultLocation(), false);
           Location location = KoiLocationManager.getSharedLocationManager(this).getCurrentLocation();
            onLocationUpdateReceived(location, false);
        }
    }


}
