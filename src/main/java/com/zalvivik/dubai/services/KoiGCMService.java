/*
 * Turns each incoming cloud message into a status-bar notification on the IntentService worker
 * thread. onHandleIntent reads the message type and passes the extras to sendNotification for
 * send-error, deleted and ordinary messages, then completes the wakeful intent. sendNotification
 * parses the "custom" JSON extra. A driver_offline operation posts an ongoing offline notice and
 * updates the logged-in driver, then returns early. Otherwise it reads the request id, push type
 * and status, clears a pending alarm for a cancelled request, and posts a notification showing the
 * "message" extra.
 */
package com.zalvivik.dubai.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.activities.KoiJourneyDetailsActivity;
import com.zalvivik.dubai.activities.KoiMainActivity;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.managers.KoiFireBaseManager;
import com.zalvivik.dubai.models.KoiTrip;
import com.zalvivik.dubai.receivers.KoiGCMReceiver;
import com.zalvivik.dubai.utils.KoiCalendarUtil;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;
import com.zalvivik.dubai.utils.KoiUtil;

import java.util.List;

import org.json.JSONObject;

public class KoiGCMService extends IntentService {
	
	private static final String TAG = "KoiGcmIntentService";
    /**
     * Fixed ID, so the offline notice is always replaced in place rather than stacked;
     * showOfflineNotification cancels and reposts under it.
     */
    private static final int OFFLINE_NOTIFICATION_ID = 88;
	private NotificationManager					mNotificationManager;
	/**
	 * Static, and reassigned from the clock on every sendNotification call, so the starting value
	 * of 1 is overwritten before it is ever used.
	 */
	public static int NOTIFICATION_ID = 1;
	NotificationCompat.Builder					builder;

	public KoiGCMService() {
		super("KoiGcmIntentService");
	}
	

	/**
	 * Runs one intent at a time on the worker thread. All three handled types send the same
	 * extras; the msg text built here is passed along, but sendNotification displays the "message"
	 * extra instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
				sendNotification("Send error: " + extras.toString(), extras);
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				sendNotification("Deleted messages on server: " + extras.toString(), extras);
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					sendNotification("Received: " + extras.toString(), extras);
					Log.d("APP", "FCM GCM SERVICE "+extras.toString());
			}
		}
		// Reached on every path, including an empty bundle or an unmatched type, so each wakeful
		// delivery is completed.
		KoiGCMReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Scans the running tasks and reports true as soon as any task's base activity belongs to this
	 * package, comparing names without regard to case.
	 */
	private boolean appRunning() {
		boolean appRunning = false;
		ActivityManager activityManager;
		String packageName;
		ComponentName baseActivity;
		List<RunningTaskInfo> taskInfoList;
		packageName = getPackageName();
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		taskInfoList = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for (RunningTaskInfo task : taskInfoList) {
			baseActivity = task.baseActivity;
			if (packageName.equalsIgnoreCase(baseActivity.getPackageName())) {
				appRunning = true;
				break;
			}
		}
		return appRunning;
	}

	/**
	 * The locals keep their empty or zero defaults if the JSON is missing or malformed. The catch
	 * below swallows the exception, and the method still posts a generic notification.
	 */
	private void sendNotification(String msg, Bundle extras) {
        String message="",pushType = "";
        int requestId=0,status=0;
        try{
            String custom="";
            if(extras!=null){
                message=extras.getString("message");
                custom=extras.getString("custom");
            }
            // If "custom" is absent, getString returns null and the constructor throws, which
            // jumps to the catch with requestId 0 and pushType empty.
            JSONObject msgData = new JSONObject(custom);
            if(msgData!=null){

                if(msgData.has("opr")){
                    String value = msgData.getString("opr");
                    // The match ignores case and surrounding spaces. This branch shows the ongoing
                    // offline notice in place of the generic notification, because it returns
                    // before that is built.
                    if(value!=null&&value.trim().equalsIgnoreCase("driver_offline")){
                        showOfflineNotification(true);
                        KoiPersistenceStoreUtil.setUpdateOfflineNotification(true);
                        boolean update = false;
                        // Only a logged-in driver whose status is 1 is moved to status 4, and only
                        // then are the Firebase listeners added again.
                        if(KoiApplication.getLoggedInDriver()!=null&&KoiApplication.getLoggedInDriver().getStatus()==1){
                            KoiApplication.getLoggedInDriver().setStatus(4);
                            update = true;
                        }
                        if(update){
                            KoiFireBaseManager.getSharedFireBaseManager().addValueChangeListeners();
                        }
                        return;
                    }
                }
                if(msgData.has("request_id")){
                    requestId = msgData.getInt("request_id");
                }
                if(msgData.has("push_type")){
                    pushType = msgData.getString("push_type");
                }
                if(msgData.has("status")){
                    status = msgData.getInt("status");
                }
            }
            // Example: custom {"request_id":42,"status":<cancelled status>} removes the alarm for
            // request 42. A missing or zero request id skips the removal.
            if(requestId>0&&status==KoiTrip.REQUEST_STATUS_CANCELLED){
                //CHECK IF ANY ALARM IS PENDING. IF SO REMOVE IT.
                KoiCalendarUtil.removeAlarm(this,requestId);
            }

        }catch (Exception e) {

        }
        KoiUtil.log(TAG,"Received:inside push ");
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Casting the millisecond clock to int keeps its low 32 bits, giving each push its own ID,
		// so notifications stack instead of replacing one another.
		NOTIFICATION_ID=(int) System.currentTimeMillis();

			Intent koiIntent=new Intent(this,KoiMainActivity.class);
			// pushType starts as an empty string and is only replaced by getString, so this
			// comparison never runs on null.
			if (pushType .equalsIgnoreCase("heatMap")){
				//HEAT MAP
				koiIntent.putExtra("intentType","heatMap");
			}
			// With FLAG_UPDATE_CURRENT, intents that match apart from their extras share one
			// PendingIntent, and the newest extras replace the old ones, so the alert action, which
			// opens the same activity, takes request code 1 and leaves the heat-map extra in place.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					koiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			 Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.app_icon_notification);

			Intent intentAlert = new Intent(getApplicationContext(), KoiMainActivity.class);
			PendingIntent contentIntentAlert = PendingIntent.getActivity(this, 1,intentAlert, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intentScheduled = new Intent(getApplicationContext(), KoiJourneyDetailsActivity.class);
			// Shares request code 0 with contentIntent, but the target activity differs, so the
			// two PendingIntents stay separate.
			PendingIntent contentIntentScheduled = PendingIntent.getActivity(this, 0,intentScheduled, PendingIntent.FLAG_UPDATE_CURRENT);

			// Carries two actions plus the tap target, and auto-cancel removes it when tapped. The
			// big-text style shows the whole message when the notification is expanded.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.rating_fill_unit_big).addAction(R.drawable.close_button, "Cancel ride", contentIntentAlert).addAction(R.drawable.journey_history, "New", contentIntentScheduled).setLargeIcon(bm).setAutoCancel(true)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setSound(Uri.parse("android.resource://"+getPackageName()+"/2131230721"));
			mBuilder.setContentIntent(contentIntent);
	        mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());

	}

    /**
     * isOffline picks the icon and text; the only call here passes true. Cancelling first and then
     * reposting under the same ID replaces any earlier offline or online notice.
     */
    private void showOfflineNotification(boolean isOffline) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(OFFLINE_NOTIFICATION_ID);

        String title = "Koi Partner";

        String message = "";
        Bitmap largeIcon = null;
        int smallIcon;
        if(isOffline){
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.offline_dot);
            message = getString(R.string.notification_offline);
            smallIcon = R.drawable.offline_dot;
        }else{
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.online_dot);
            message = getString(R.string.notification_online);
            smallIcon = R.drawable.online_dot;
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setLargeIcon(largeIcon)
                .setContentText(message);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE).setSound(Uri.parse("android.resource://"+getPackageName()+"/2131230721"));
        Intent resultIntent = new Intent(this, KoiMainActivity.class);

        // With flags 0, an existing PendingIntent for the same activity and request code 0, such
        // as contentIntent, is reused as it is, with its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        // Ongoing means the user cannot swipe it away. It goes only through the cancel at the top
        // of this method, or when replaced by a later notify under the same ID.
        mBuilder.setOngoing(true);
        mNotificationManager.notify(OFFLINE_NOTIFICATION_ID, mBuilder.build());
    }

}
