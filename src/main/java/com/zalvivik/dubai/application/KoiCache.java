/*
 * Keeps one process-wide holder for a map of font names to Typeface objects, so fonts loaded once
 * can be reused instead of loaded again.
 */
package com.zalvivik.dubai.application;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class KoiCache {

	private static KoiCache sharedInstance;

	private Map<String, Typeface> mFontCache;

	/**
	 * Synchronized so that concurrent first calls create only one instance; the empty HashMap is
	 * attached when the instance is created.
	 */
	public static synchronized KoiCache getSharedCache() {
		if (sharedInstance == null) {
			sharedInstance = new KoiCache();
			sharedInstance.mFontCache = new HashMap<>();
		}

		return sharedInstance;
	}

	private KoiCache() {

	}

	public Map<String, Typeface> getFontCache() {
		return mFontCache;
	}

	public void setFontCache(Map<String, Typeface> fontCache) {
		// The map is replaced outright; passing null makes getFontCache return null.
		mFontCache = fontCache;
	}

}
