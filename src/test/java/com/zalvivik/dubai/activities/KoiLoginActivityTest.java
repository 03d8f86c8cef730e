/*
 * Tests the launcher screen. A fresh start shows the login form, a saved driver is sent straight
 * on to the main screen, and good or bad credentials are typed into the real form. launch()
 * resolves the launcher activity from the manifest the way the home screen does. click() presses a
 * button found by its visible text, and the forgot-password tests reuse both helpers. logIn fills
 * the form, presses login and waits until an error appears or the screen finishes, then returns
 * the error text, which is empty on success.
 */
package com.zalvivik.dubai.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.KoiTestSupport;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KoiTestRunner.class)
public class KoiLoginActivityTest {

    @Before
    public void setUp() throws Exception {
        KoiTestSupport.startBackend();
    }

    /** The manifest's launcher activity, started as the home screen starts it. */
    static Activity launch() throws Exception {
        // setPackage limits the query to this app's own activities, so the first result is its
        // launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        return Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
    }

    /** Clicks the button showing the given text. */
    static void click(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects views whose text contains the label, ignoring case, in
        // view-tree order; the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // An empty list throws IndexOutOfBoundsException, which fails the test when no view shows
        // the label.
        found.get(0).performClick();
    }

    private static String logIn(String mobile, String password) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login, R.string.label_login);
        TextView error = login.findViewById(R.id.tv_error_description);
        // A successful login finishes the screen and leaves the error empty, so either condition
        // ends the wait.
        KoiTestSupport.waitFor(() -> error.length() > 0 || login.isFinishing());
        return error.getText().toString();
    }

    @Test
    public void launcherShowsLoginFormOrMainScreenForSavedDriver() throws Exception {
        Activity login = launch();
        assertTrue(login instanceof KoiLoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_mobile).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_password).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        KoiTestSupport.logIn(KoiTestSupport.MOBILE, KoiTestSupport.PASSWORD);
        // Clearing the in-memory driver leaves only the persisted one, so the second launch must
        // find the saved driver by itself.
        KoiApplication.setLoggedInDriver(null);
        Activity again = launch();
        assertEquals(KoiMainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void goodCredentialsReachMainScreenWithDriverSaved() throws Exception {
        assertEquals("", logIn(KoiTestSupport.MOBILE, KoiTestSupport.PASSWORD));
        assertEquals(7, KoiPersistenceStoreUtil.getSavedDriver().getId());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The location permission is granted before the main screen is built, so its setup runs
        // with location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        KoiMainActivity main = Robolectric.buildActivity(KoiMainActivity.class, next).setup().get();
        assertEquals("KOI 18", main.mTitleTv.getText().toString());
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsError() throws Exception {
        // A password of spaces only counts as empty and gets the local error rather than a server
        // reply.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_mobile_password_empty), logIn(KoiTestSupport.MOBILE, "  "));
        assertEquals("Invalid mobile number or password", logIn(KoiTestSupport.MOBILE, "wrong"));
        // Neither failed attempt leaves a saved driver.
        assertNull(KoiPersistenceStoreUtil.getSavedDriver());
    }
}
