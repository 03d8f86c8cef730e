/*
 * Checks the password-reset screen reached from the login screen's forgot-password button. A known
 * email shows the server's message as a toast, an unknown one shows the server's error, and a
 * blank entry shows an inline error without a toast. Up returns to the login screen. open() goes
 * through the launcher activity, so the screen receives exactly the Intent login starts. UpProbe
 * subclasses the screen only to capture the Up Intent.
 */
package com.zalvivik.dubai.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.KoiTestSupport;
import com.zalvivik.dubai.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiForgotPasswordActivityTest {

    /** The screen with its manifest entry; keeps the up intent that Robolectric would drop. */
    public static class UpProbe extends KoiForgotPasswordActivity {
        /**
         * Set by navigateUpTo; it stays null until Up is pressed.
         */
        Intent up;

        @Override
        public boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            // super is not called, so no navigation happens; the Intent is only recorded for the
            // assertion.
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        KoiTestSupport.startBackend();
    }

    private static KoiForgotPasswordActivity open() throws Exception {
        Activity login = KoiLoginActivityTest.launch();
        KoiLoginActivityTest.click(login, R.string.label_forgot_password);
        // Building the screen from the Intent login started gives it whatever extras login passes.
        return Robolectric.buildActivity(KoiForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void reset(Activity activity, String email) throws Exception {
        ((EditText) activity.findViewById(R.id.et_forgot_password_email)).setText(email);
        KoiLoginActivityTest.click(activity, R.string.label_reset_password);
    }

    @Test
    public void resetShowsServerMessage() throws Exception {
        KoiForgotPasswordActivity activity = open();
        reset(activity, "omar.haddad@example.com");
        KoiTestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("A new password has been sent to omar.haddad@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrBlankEmailShowsError() throws Exception {
        KoiForgotPasswordActivity activity = open();
        reset(activity, "nobody@example.com");
        KoiTestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("No driver is registered with nobody@example.com", ShadowToast.getTextOfLatestToast());

        reset(activity, " ");
        assertEquals(activity.getString(R.string.error_mobile_password_empty),
                ((TextView) activity.findViewById(R.id.tv_forgot_password_error_description)).getText().toString());
        // The count is still one: the blank entry sets the inline error text and adds no toast of
        // its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void upGoesToLogin() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The screen's manifest entry is copied and registered under UpProbe's class name, so the
        // subclass carries the same entry, including its declared parent, and Robolectric can
        // build it.
        ActivityInfo info = new ActivityInfo(pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), KoiForgotPasswordActivity.class), 0));
        info.name = UpProbe.class.getName();
        shadowOf(pm).addOrUpdateActivity(info);
        UpProbe probe = Robolectric.buildActivity(UpProbe.class).setup().get();
        // android.R.id.home is the menu id of the action bar's Up button.
        shadowOf(probe).clickMenuItem(android.R.id.home);
        assertEquals(KoiLoginActivity.class.getName(), probe.up.getComponent().getClassName());
    }
}
