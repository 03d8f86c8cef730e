/*
 * Sets up the app process and holds login and clock state shared across the app. onCreate turns on
 * crash reporting, configures the shared image loader and gives Firebase its context. The
 * logged-in driver and the time difference each live in a static field that is filled lazily from
 * KoiPersistenceStoreUtil on first read, so callers get the stored value without loading it
 * themselves.
 */
package com.zalvivik.dubai.application;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.models.ZalviVik;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry only the listed fields, and in TOAST mode the user sees the
 * R.string.toast_crash message when a crash is caught.
 */
@ReportsCrashes(
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
        formKey = "",
        mailTo = "crash-one@reports.example,crash-two@reports.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.toast_crash
)
public class KoiApplication extends Application {

	// Zero stands for "not loaded yet", so a real stored difference of 0 is read again from
	// storage on every getTimeDifference call.
	private static long timeDifference = 0;

    // In-memory copy of the driver; while it is null, getLoggedInDriver reads storage again.
    private static ZalviVik loggedInDriver;

	// Stays null until onCreate runs, so code that runs before that cannot use it.
	public static Context applicationContext;

    @Override
	public void onCreate() {
		super.onCreate();

        // ACRA is set up first so that a crash in the rest of this startup is still reported.
        ACRA.init(this);

		// Images are cached on disk and in memory, scaled to the exact target size and faded in
		// over 300 ms.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).displayer(new FadeInBitmapDisplayer(300)).build();
		// The disk cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes, and the weak memory
		// cache lets the garbage collector drop bitmaps under memory pressure.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();
		// The singleton must be initialised here, before any screen asks ImageLoader to display an
		// image.
		ImageLoader.getInstance().init(config);

		applicationContext = getApplicationContext();

		Firebase.setAndroidContext(this);
	}

	@Override
	public void onLowMemory() {
		Toast.makeText(getApplicationContext(), "Low memory", Toast.LENGTH_SHORT).show();
	}

	public static ZalviVik getLoggedInDriver() {

        // If storage has no saved driver, the field stays null and the next call reads storage
        // again.
        if(loggedInDriver == null){
            loggedInDriver = KoiPersistenceStoreUtil.getSavedDriver();
        }

		return loggedInDriver;
	}

	public static boolean isUserLoggedIn() {
		// Login state comes from whether a driver can be loaded, not from the flag set by
		// setUserLoggedIn.
		return getLoggedInDriver() != null;
	}

    public static void setLoggedInDriver(ZalviVik driver){
        // This changes only the in-memory copy; nothing is written to storage here.
        loggedInDriver = driver;
    }

	// Clears the stored login flag, driver and trip. saveDriver(null) also clears the in-memory
	// loggedInDriver field.
	public static void logout() {

        KoiPersistenceStoreUtil.setUserLoggedIn(false);
		KoiPersistenceStoreUtil.saveDriver(null);
        KoiPersistenceStoreUtil.saveTrip(null);
	}

	public static long getTimeDifference() {

		// Not yet loaded: read the stored value
		if (timeDifference == 0) {
			timeDifference = KoiPersistenceStoreUtil.getTimeDifference();
		}

		return timeDifference;
	}

	public static void setTimeDifference(long timeDiff) {
		// Memory and storage are updated together; passing 0 stores 0, and the next get reads it
		// back from storage.
		timeDifference = timeDiff;
		KoiPersistenceStoreUtil.saveTimeDifference(timeDiff);
	}

}
