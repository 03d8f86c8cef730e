package com.torveria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * AnnoyingPopUpStrategy is a notification strategy 
 * which shows user a little pop-up notifying the update.
 */
public final class AnnoyingPopUpStrategy extends Strategy {
	
	private String popUpMessage;
	private String updateButton;
	
	private AlertDialog alertDialog;
	
	private String hash;

	protected AnnoyingPopUpStrategy() { }

    /**
     * Pop-up message to notify user of a pending update.
     * The application name is set as the pop-up window's title.
     */
	public String getPopUpMessage() {
		return popUpMessage;
	}
	
	public void setPopUpMessage(String popUpMessage) {
		this.popUpMessage = popUpMessage;
	}

    /**
     * The string to be shown on the application accept button.
     */
	public String getUpdateButton() {
		return updateButton;
	}
	
	/**
	 * Changes the Pop Up window's application accept button.
	 *
	 * @see #setPopUpMessage(String)
	 */
	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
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
	protected void notifyUser(final Intent intent, final Context context, int icon,
            String hash) {
		
		unNotifyUser(context);
		
		this.hash = hash;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(popUpMessage);
		  
		builder.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {   
				context.startActivity(intent);
			}
		});
		
		alertDialog = builder.create();
		alertDialog.setTitle(appName);
		alertDialog.setIcon(icon);
		alertDialog.show();
	}
	
	@Override
	protected void unNotifyUser(final Context context) {
		if (alertDialog != null) {
			hash = null;
			alertDialog.dismiss();
		}
	}
	
	@Override
	protected boolean remind() {
		return hash == null;
	}	
}
