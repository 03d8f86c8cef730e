/*
 * Shows a pending update as a status bar notification and remembers its hash. notifyUser stores
 * the hash and posts a notification whose tap starts the given intent, and unNotifyUser clears the
 * hash and cancels that same notification. Title and description are read only when notifyUser
 * builds the notification, so setting them later affects only the next one.
 */
package com.torveria.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Strategy that puts a notification in the status bar; a click on it installs the update.
 */
public final class StatusBarStrategy extends Strategy {
	
	/**
	 * The tag and id 0 together identify the notification, and unNotifyUser cancels with the same
	 * pair; changing only one side would leave the notification in place.
	 */
	private static final String NOTIFICATION_TAG = "PUSHLINK";
	
	private String statusBarTitle;
	private String statusBarDescription;
	
	private String hash;
	
	protected StatusBarStrategy() { }
	
	public String getStatusBarTitle() {
		return statusBarTitle;
	}
	
	public void setStatusBarTitle(String statusBarTitle) {
		this.statusBarTitle = statusBarTitle;
	}
	
	public void setStatusBarDescription(String statusBarDescription) {
		this.statusBarDescription = statusBarDescription;
	}
	
	@Override
	protected String getHash() {
		return hash;
	}
	
	@Override
	protected void setHash(String hash) {
		this.hash = hash;
	}
	
	@Override
	protected void notifyUser(Intent intent, Context context, int icon, String hash) {
		this.hash = hash;
		
		// setAutoCancel removes the notification when it is tapped, but the stored hash stays
		// until unNotifyUser runs.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(statusBarTitle)
				.setContentText(statusBarDescription)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
				.setAutoCancel(true)
				.build();
		getNotificationManager(context).notify(NOTIFICATION_TAG, 0, notification);
	}
	
	@Override
	protected void unNotifyUser(Context context) {
		hash = null;
		getNotificationManager(context).cancel(NOTIFICATION_TAG, 0);
	}
	
	@Override
	protected boolean remind() {
		return false;
	}
	
	private NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
