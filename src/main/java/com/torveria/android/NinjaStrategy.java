/*
 * Keeps the pending update's hash without showing anything to the user: notifyUser stores it,
 * unNotifyUser clears it and getHash reports it, so this one field is the whole pending state.
 */
package com.torveria.android;

import android.content.Context;
import android.content.Intent;

/**
 * Strategy that shows nothing: the application asks PushLink.hasPendingUpdate() itself.
 */
public final class NinjaStrategy extends Strategy {
	
	private String hash;
	
	protected NinjaStrategy() { }
	
	@Override
	protected void notifyUser(Intent intent, Context context, int icon, String hash) {
		this.hash = hash;
	}
	
	@Override
	protected void unNotifyUser(Context context) {
		hash = null;
	}
	
	@Override
	protected boolean remind() {
		return false;
	}
	
	@Override
	protected String getHash() {
		return hash;
	}
	
	@Override
	protected void setHash(String hash) {
		this.hash = hash;
	}
}
