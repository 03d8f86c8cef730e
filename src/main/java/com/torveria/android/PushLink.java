package com.torveria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class is used to start the PushLink SDK, add metadata, change SDK configuration and to disable the application for
 * a period of time.
 */
public final class PushLink {

	/**
	 * Context of the current activity.
	 */
	protected static Context context = null;
	
	/**
	 * API key of the PushLink application.
	 */
	protected static String apiKey = null;
	
	/**
	 * Device Id, which will be sent to PushLink.
	 */
	protected static String deviceId = null;
	
	private static boolean idle = true;

	private static int icon = 0;
	
	/**
	 * Whether exception notification is enabled.
	 */
	protected static boolean exceptionNotification = true;
	
	/**
	 * The hash of the new Apk available.
	 */
	private static String newVersionHash;
	
	protected static ExceptionHandler exceptionHandler;
	
	/**
	 * Executes in the UI thread responsible for notifying the user about new updates.
	 */
	private static Handler notifyHandler;
	
	/**
	 * You can use this for whatever you want. PushLink will send it together with every heartbeat and crash.
	 */
	protected static HashMap<String, String> metadata = new HashMap<String, String>();
	
	/**
	 * The root view for accessing the DecorView.
	 */
	protected static View rootView;
	
	/**
	 * The strategy that is currently selected. Remember only one strategy can be used at a time.
	 */
	private static Strategy currentStrategy; 
	
	/**
	 * Host of the PushLink REST API.
	 */
	protected static String hostHttp = "www.torveria.com";
	
	/**
	 * Host of the push listener.
	 */
	protected static String hostTcp = "push.torveria.com";
	
	/**
	 * The port that PushLink listens for sending heartbeats and crashes.
	 */
	protected static int port = 443;
	
	/**
	 * PushLink SDK version you are running on your client's devices.
	 */
	protected static String pushLinkVersion = "5.3.0";
	
	/**
	 * <p>Connection timeout in seconds.
	 * <p>The default value is 60 seconds.
	 */
	protected static int connectionTimeoutInSeconds = 60;
	
	/**
	 * <p>Socket timeout in seconds.
	 * <p>The default value is 60 seconds.
	 */
	protected static int socketTimoutInSeconds = 60;
	
	/**
	 * <p>Number of seconds between heartbeats.
	 * <p>Default value is 30 seconds.
	 */
	protected static int heartbeatIntervalInSeconds = 30;
	
	private static Runnable threadPush;
	private static Runnable threadHeartbeatAndException;
	static {
		setCurrentStrategy(StrategyEnum.STATUS_BAR);
		
		threadPush = new Runnable() {
			public void run() {
				try {
					Thread.currentThread().setName("PushLink-PushListener");
					PushLink.waitPush();
				} catch (Throwable e) {
					Log.e("PUSHLINK", "", e);
				}
			}
		};
		
		threadHeartbeatAndException = new Runnable() {
			public void run() {
				try {
					Thread.currentThread().setName("PushLink-Heartbeat");
					PushLink.verifyHashAndDownloadNewApk();
					TcpHandler.sendHeartbeatAndMetadata();
					if (exceptionHandler != null) {
						exceptionHandler.sendLazyException();
					}
				} catch (Throwable e) {
					Log.e("PUSHLINK", "", e);
				}
			}
		};
	}
	
	private PushLink() { }
	
	/**
	 * Adds metadata to be sent together with heartbeats and crashes.
	 * 
	 * @param key metadata's key, does not allow null.
	 * @param value metadata's value.
	 */
	public static void addMetadata(String key, String value) {
		if (key != null) {
			metadata.put(key, value);
		} else {
			Log.e("PUSHLINK", "Not allowed map key == null in addMetadata");
		}
	}
	
	/**
	 * Adds metadata only to be sent with exceptions.
	 * 
	 * @param key metadata's key, does not allow null.
	 * @param value metadata's value.
	 */
	public static void addExceptionMetadata(String key, String value) {
		if (key != null) {
			ExceptionHandler.exceptionMetadata.put(key, value);
		} else {
			Log.e("PUSHLINK", "Not allowed map key == null in addExceptionMetadata");
		}
	}
	
	public static void disableExceptionNotification() {
		PushLink.exceptionNotification = false;
	}
	
	public static void enableExceptionNotification() {
		PushLink.exceptionNotification = true;
	}
	
	/**
	 * @return The current strategy enabled.
	 */
	public static Strategy getCurrentStrategy() {
		return PushLink.currentStrategy;
	}
	
	@SuppressWarnings("static-access")
	@Deprecated
	public static boolean hasPengingUpdate() {
		return hasPendingUpdate();
	}
	
	/**
	 * Makes sure the current version of the application is the latest one available in the market.
	 * If a new version is available, it notifies the user according to the current notification Strategy.
	 * 
	 * @return true if a new version if available and the downloaded is completed, false otherwise.
	 */
	public static boolean hasPendingUpdate() {
		boolean pendingUpdate = false;
		if (newVersionHash != null &&
				newVersionHash.equals(HashHandler.getLastDownloadHash()) &&
				!newVersionHash.equals(HashHandler.installedHash)) {

			notifyUser();
			pendingUpdate = true;
		}
		
		return pendingUpdate;
	}
	
	/**
	 * If "true" it is ok to display the auto-reminder pop up (if the strategy used is not status bar).
	 * If "false" then it is not ok to display the auto-reminder pop up at the moment.
	 * This is useful for games, where you should not display any thing in the middle of a match, otherwise
	 * it can disturb and annoy your users.
	 * 
	 * @param idle
	 */
	public static void idle(boolean idle) {
		PushLink.idle = idle;
	}
	
	/**
	 * <p>Sends an asynchronous (silent usually) exception to the PushLink server.</p>
	 * <p>
	 * Tip: You can use this to log scenarios that you consider it is not "normal" but you still want to keep track of it.<br>
	 * Example: You just declared a variable as an object but it hasn't been instantiate yet.<br>
	 * </p>
	 * 
	 * @param throwable
	 */
	public static void sendAsyncException(Throwable throwable) {
		if (exceptionHandler != null) {
			HashMap<String, String> joinMap = new HashMap<String, String>();
			joinMap.putAll(metadata);
			joinMap.putAll(ExceptionHandler.exceptionMetadata);
			exceptionHandler.sendAsyncException(throwable, joinMap, true);
			
		} else {
			Log.e("PUSHLINK", "Exception not sent and discarded. You must call PushLink.start before calling PushLink.sendAsyncNotification.");
		}
	}
	
	/**
	 * <p>Sends an asynchronous (silent usually) exception to the PushLink server.</p>
	 * <p>
	 * Tip: You can use this to log scenarios that you consider it is not "normal" but you still want to keep track of it.<br>
	 * Example: You just declared a variable as an object but it hasn't been instantiate yet.<br>
	 * </p>
	 * 
	 * @param throwable
	 * @param metadata
	 */
	public static void sendAsyncException(Throwable throwable, Map<String, String> metadata) {
		if (exceptionHandler != null) {
			HashMap<String, String> joinMap = new HashMap<String, String>();
			joinMap.putAll(metadata);
			joinMap.putAll(PushLink.metadata);
			joinMap.putAll(ExceptionHandler.exceptionMetadata);
			exceptionHandler.sendAsyncException(throwable, joinMap, true);
			
		} else {
			Log.e("PUSHLINK", "Exception not sent and discarded. You must call PushLink.start before calling PushLink.sendAsyncNotification.");
		}
	}
	
	/**
	 * <p>The currentActivity is used when the notification needs to be presented to the user.</p>
	 * <p>It must be set in your onCreate or onResume method of your currentActivity. For example:<br>PushLink.setCurrentActivity(this);</p>
	 * 
	 * @param currentActivity
	 */
	public static void setCurrentActivity(Activity currentActivity) {
		if (currentStrategy.isAnnoyingPopUpStrategy() || currentStrategy.isFriendlyPopUpStrategy()) {
			currentStrategy.setHash(null);
		}
		context = currentActivity;
		rootView = currentActivity.getWindow().getDecorView();
	}
	
	/**
	 * Choose one of the notification strategies predefined.
	 * 
	 * @param strategyEnum - STATUS_BAR, FRIENDLY_POPUP, ANNOYING_POPUP, NINJA.
	 */
	public static void setCurrentStrategy(StrategyEnum strategyEnum) {
		if (strategyEnum == StrategyEnum.STATUS_BAR &&
				(currentStrategy == null || !currentStrategy.isStatusBarStrategy())) {
			
			currentStrategy = Strategy.createStrategy(strategyEnum, context);
				
		} else if (strategyEnum == StrategyEnum.FRIENDLY_POPUP &&
				(currentStrategy == null || !currentStrategy.isFriendlyPopUpStrategy())) {
			
			currentStrategy = Strategy.createStrategy(strategyEnum, context);
		
		} else if (strategyEnum == StrategyEnum.ANNOYING_POPUP &&
				(currentStrategy == null || !currentStrategy.isAnnoyingPopUpStrategy())) {
		
			currentStrategy = Strategy.createStrategy(strategyEnum, context);
		
		} else if (strategyEnum == StrategyEnum.NINJA &&
				(currentStrategy == null || !currentStrategy.isNinja())) {
			
			currentStrategy = Strategy.createStrategy(strategyEnum, context);
		}
	}
	
	/**
	 * <p>PushLink will not be initialized if:</p>
	 * <p>  * You leave any of the parameters null, zero or empty.</p>
	 * 
	 * @param applicationContext
	 * @param applicationIcon
	 * @param apiKey
	 * @param deviceId
	 */
	public static synchronized void start(Context applicationContext, int applicationIcon, String apiKey, String deviceId) {
		try {
			if (PushLink.context == null ||
					PushLink.apiKey == null ||
					PushLink.deviceId == null) {
				
				if (tryInitialize(applicationContext, applicationIcon, apiKey, deviceId)) {
					DAO.start(context);
					PushLink.exceptionHandler = new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
					Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
					
					Strategy.updateApplicationName(currentStrategy, context);
					
					// push listener and heartbeat run on background threads; notifyHandler
					// hands the notification over to the thread that called start
					Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(threadPush, 0, 10, TimeUnit.SECONDS);
					Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(threadHeartbeatAndException, 0, heartbeatIntervalInSeconds, TimeUnit.SECONDS);
					notifyHandler = new Handler() {
					    public void handleMessage(Message msg) {
							try {
								currentStrategy.notifyUser((Intent)msg.obj, context, icon, newVersionHash);
							} catch (Throwable e) {
								Log.e("PUSHLINK", "", e);
							}
					    }
					};
				} 
			} else {
				Log.e("PUSHLINK", "PushLink.start called twice. Second call ignored!");
			}
		} catch (Throwable e) {
			Log.e("PUSHLINK", "PushLink not initialized! ", e);
		}
	}
	
	private static boolean tryInitialize(Context applicationContext, int applicationIcon, String apiKey, String deviceId) {
		boolean initialized = false;
		
		if (applicationContext != null &&
				applicationIcon != 0 &&
				apiKey != null && apiKey.trim().length() != 0 &&
				deviceId != null && deviceId.trim().length() != 0) {
			
			initialized = true;
			PushLink.context = applicationContext;
			PushLink.icon = applicationIcon;
			PushLink.apiKey = apiKey;
			PushLink.deviceId = deviceId;
			
		} else {
			Log.e("PUSHLINK", "PushLink not initialized. None of the parameter can be null, zero or empty");
		}
		
		return initialized;
	}
	
	private static void waitPush() throws Throwable {
		String jsonStr = TcpHandler.getNewHash();
		
		if (jsonStr != null) {
			JSONObject jsonObj = new JSONObject(jsonStr);
			String msgType = jsonObj.getString("mt");
			String msg = jsonObj.getString("msg");
			
			if (msgType.equals("0")) {
				newVersionHash = msg;
				
			} else if (msgType.equals("1")) {
				Log.e("PUSHLINK", msg);
			}
		}
	}
	
	private static void verifyHashAndDownloadNewApk() throws Throwable {
		if (newVersionHash != null) {
			
			if (!newVersionHash.equals(HashHandler.installedHash)) {
				if (!(newVersionHash.equals(HashHandler.getLastDownloadHash()))) {
					// download the new version on a separate thread
					new Thread(new Runnable() {
						public void run() {
							if (DownloadHandler.isStarted == false) {
								DownloadHandler.isStarted = true;
								DownloadHandler.download(newVersionHash);
							}
						}
					}).start();
				}
				
			} else {
				newVersionHash = null; // prevents triggering the notification when the app is updated
				currentStrategy.unNotifyUser(context);
			}
			
			if (newVersionHash != null &&
					newVersionHash.equals(HashHandler.getLastDownloadHash()) &&
						(!newVersionHash.equals(currentStrategy.getHash()) || currentStrategy.remind()) &&
						idle) {
				
				notifyUser();
			}
		}
	}
	
	private static void notifyUser() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		File file = context.getFileStreamPath(newVersionHash + ".apk");
		if (!file.exists()) {
			file = context.getFileStreamPath(context.getPackageName() + ".apk");
		}
		
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		
		Message msg = Message.obtain();
		msg.obj = intent;
	    notifyHandler.sendMessage(msg);
	}
}
