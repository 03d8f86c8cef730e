package com.torveria.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * An abstract strategy for notifying the user about an update.
 */
public abstract class Strategy {
	private static final String tempAppName = "Application";
	protected String appName;
	
	protected Strategy () { }
	
	/**
	 * Use this method to notify the user about a new update.
	 * This method will only be called when a new update has been downloaded.
	 * 
	 * @param context
	 * @param hash Market version hash (this will be the same as the file name downloaded).
	 */
	protected abstract void notifyUser(Intent intent, Context context, int icon, String hash);
	
	/**
	 * Use this method to cancel the update notification.
	 * This method will be called when the new update has been downloaded and installed.
	 * 
	 * @param context
	 */
	protected abstract void unNotifyUser(Context context);
	
	/**
	 * Use this method to implement your own logic to when the pop up should sound an alarm.
	 * This method will only be called if the new update is already downloaded.
	 * 
	 * @return
	 */
	protected abstract boolean remind();
	
	/**
	 * The hash corresponding to the latest update the user was notified about.
	 * @return
	 */
	protected abstract String getHash();

	/**
	 * Sets the hash of the update the user was notified about.
	 * @param hash
	 */
	protected abstract void setHash(String hash);
	
	protected boolean isStatusBarStrategy() {
		return this instanceof StatusBarStrategy;
	}
	
	protected boolean isFriendlyPopUpStrategy() {
		return this instanceof FriendlyPopUpStrategy;
	}
	
	protected boolean isAnnoyingPopUpStrategy() {
		return this instanceof AnnoyingPopUpStrategy;
	}
	
	protected boolean isNinja() {
		return this instanceof NinjaStrategy;
	}
	
	protected static Strategy createStrategy(StrategyEnum strategyEnum, final Context context) {
		String appName = getAppName(context);
		
		Strategy strategy = null;
		switch (strategyEnum) {
			case STATUS_BAR:
				StatusBarStrategy sbs = new StatusBarStrategy();
				sbs.setStatusBarTitle("New version of " + appName);
				sbs.setStatusBarDescription("Click to Update");
				strategy = sbs;
				break;
				
			case FRIENDLY_POPUP:
				FriendlyPopUpStrategy fps = new FriendlyPopUpStrategy();
				fps.setPopUpMessage("New version of " + appName + ". Do you want to update it?");
				fps.setNotNowButton("Not now");
				fps.setUpdateButton("Update");
				fps.setReminderTimeInSeconds(3*3600); // 3 hours
				strategy = fps;
				break;
				
  			case ANNOYING_POPUP:
  				AnnoyingPopUpStrategy aps = new AnnoyingPopUpStrategy();
  				aps.setPopUpMessage("For security reasons " + appName + " needs to be updated!");
  				aps.setUpdateButton("Update");
  				strategy = aps;
				break;
				
  			case NINJA:
  				strategy = new NinjaStrategy();
				break;
				
  			default:
  				break;
		}
		
		strategy.appName = appName;
		return strategy;
	}
	
	protected static void updateApplicationName(Strategy currentStrategy, final Context context) {
		String appNameCandidate = getAppName(context);
		if (tempAppName.equals(currentStrategy.appName) && !tempAppName.equals(appNameCandidate)) {
			currentStrategy.appName = appNameCandidate;
			if (currentStrategy.isStatusBarStrategy()) {
				StatusBarStrategy sbs = (StatusBarStrategy) currentStrategy;
				sbs.setStatusBarTitle(sbs.getStatusBarTitle().replace(tempAppName, appNameCandidate));
				
			} else if (currentStrategy.isFriendlyPopUpStrategy()) {
				FriendlyPopUpStrategy fps = (FriendlyPopUpStrategy) currentStrategy;
				fps.setPopUpMessage(fps.getPopUpMessage().replace(tempAppName, appNameCandidate));
				
			} else if (currentStrategy.isAnnoyingPopUpStrategy()) {
				AnnoyingPopUpStrategy aps = (AnnoyingPopUpStrategy) currentStrategy;
				aps.setPopUpMessage(aps.getPopUpMessage().replace(tempAppName, appNameCandidate));
			}
		}
	}
	
	private static String getAppName(final Context context) {
		String appName = tempAppName;
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
		} catch (Throwable t) {}
		
		return appName;
	}
}
