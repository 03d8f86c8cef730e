/*
 * Shows a plain layout in a window flagged to appear over the lock screen, turn the screen on,
 * keep it on while visible and dismiss the keyguard.
 */
package com.zalvivik.dubai.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.zalvivik.dubai.R;

public class KoiScreenLockActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_lock);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 

	}



}
