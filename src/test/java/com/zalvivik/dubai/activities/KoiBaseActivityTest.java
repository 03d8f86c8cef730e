/*
 * Checks the version check the login screen makes against the backend, which is started with fresh
 * data before each test. With the installed version name lowered to 0.9, an alert asks for an
 * update, and its positive button opens the store page for the package. With the real version
 * name, no alert appears once loading ends.
 */
package com.zalvivik.dubai.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.KoiTestSupport;
import com.zalvivik.dubai.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiBaseActivityTest {

    @Before
    public void setUp() throws Exception {
        KoiTestSupport.startBackend();
    }

    @Test
    public void olderVersionShowsUpdateDialogWhoseOkOpensUrl() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Changes the version name the package manager reports, so the app sees 0.9.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).versionName = "0.9";
        KoiLoginActivity activity = (KoiLoginActivity) KoiLoginActivityTest.launch();
        // The alert appears only after the backend answers, so the test waits for it rather than
        // checking at once.
        KoiTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_please_update_your_application), shadowOf(dialog).getMessage().toString());

        // Clicks the positive button, then runs the main looper so the click's work is done before
        // the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=" + packageName, open.getDataString());
    }

    @Test
    public void latestVersionShowsNoDialog() throws Exception {
        KoiLoginActivity activity = (KoiLoginActivity) KoiLoginActivityTest.launch();
        // A null progress dialog marks the end of loading. waitFor also requires that no backend
        // call is pending, so only then does a missing alert mean none was shown.
        KoiTestSupport.waitFor(() -> activity.mProgressDialog == null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
