package com.torveria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Strategy that triggers an AlertDialog and let the user decides
 * if he wants to update the application now or not.
 * If the user don't want to upgrade for now, then he will not be reminded again until "reminderTimeInSeconds" has passed.
 * 
 */
@SuppressWarnings("deprecation")
public final class FriendlyPopUpStrategy extends Strategy {
	
	/**
	 * Message shown that notifies the user that there is a new update.
	 */
	private String popUpMessage;
	
	/**
	 * Hash of the version the user was notified about.
	 */
	private String hash;
	
	/**
	 * The label of the button that tells trigger time to wait "reminderTimeInSeconds" before the user is notified again.
	 */
	private String notNowButton;
	
	/**
	 * The label of the button that lets the user upgrade.
	 */
	private String updateButton;
	
	/**
	 * For how long the user should not be reminded after he choosed "Not Now" option.
	 */
	private Integer reminderTimeInSeconds;
	
	private AlertDialog alertDialog;
	private int lastPopUp = 0;
	
	/**
	 * Constructor which is instantiated internally by the SDK.
	 */
	protected FriendlyPopUpStrategy() {}
	
	/**
	 * @return Message shown that notifies the user that there is a new update.
	 */
	public String getPopUpMessage() {
		return popUpMessage;
	}
	
	/**
	 * Sets notification message.
	 * 
	 * @param popUpMessage
	 */
	public void setPopUpMessage(String popUpMessage) {
		this.popUpMessage = popUpMessage;
	}
	
	/**
	 * @return The label of the button that tells trigger time to wait "getReminderTimeInSeconds" before the user is notified again.
	 */
	public String getNotNowButton() {
		return notNowButton;
	}
	
	/**
	 * Sets the label of the button that tells trigger time to wait "getReminderTimeInSeconds" before the user is notified again.
	 * 
	 * @param notNowButton
	 */
	public void setNotNowButton(String notNowButton) {
		this.notNowButton = notNowButton;
	}
	
	/**
	 * @return The label of the button that lets the user upgrade.
	 */
	public String getUpdateButton() {
		return updateButton;
	}
	
	/**
	 * Sets the label of the button that lets the user upgrade.
	 * 
	 * @param updateButton
	 */
	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}
	
	/**
	 * @return For how long the user should not be reminded with another pop up after choosing "Not Now" button.
	 */
	public Integer getReminderTimeInSeconds() {
		return reminderTimeInSeconds;
	}
	
	/**
	 * Sets for how long the user should not be reminded with another pop up after choosing "Not Now" button.
	 * 
	 * @param reminderTimeInSeconds
	 */
	public void setReminderTimeInSeconds(Integer reminderTimeInSeconds) {
		this.reminderTimeInSeconds = reminderTimeInSeconds;
	}
	
	protected String getHash() {
		return hash;
	}

	protected void setHash(String hash) {
		if (lastPopUp == 0) {
			// Ignored while a "Not now" reminder is pending.
			this.hash = hash;
		}
	}

	protected void notifyUser(final Intent intent, final Context context, int icon, final String hash) {
		unNotifyUser(context);
		
		this.hash = hash;
		lastPopUp = 0;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setCancelable(false);
		builder.setMessage(popUpMessage);
		
		builder.setPositiveButton(notNowButton, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			lastPopUp = getCurrentTimeInSeconds();
       			alertDialog.dismiss();
    		}
    	});
		
		builder.setNegativeButton(updateButton, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			context.startActivity(intent);
    		}
		});
		
		alertDialog = builder.create();
		alertDialog.setTitle(appName);
		alertDialog.setIcon(icon);
		alertDialog.show();
	}

	protected void unNotifyUser(Context context) {
		if(alertDialog != null) {
			hash = null;
			alertDialog.dismiss();
		}
	}

	protected boolean remind() {
		boolean remind = false;
		if (lastPopUp != 0 && getCurrentTimeInSeconds() - lastPopUp > reminderTimeInSeconds) {
			lastPopUp = getCurrentTimeInSeconds();
			remind = true;
		}
		return remind;
	}
	
	private int getCurrentTimeInSeconds() {
		return (int)(System.currentTimeMillis() / 1000);
	}
}
