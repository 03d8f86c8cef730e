/*
 * Runs the driver login screen. A driver already logged in is sent straight to the main activity
 * and no layout is inflated. Otherwise the form is shown and the app's version name is persisted.
 * The login button checks that both fields are non-empty, then calls KoiAPIManager.login with the
 * mobile, password and an FCM-based device token. On success it stores the driver built from the
 * response, then navigates; on failure it shows the error inline. Focus changes hide the soft
 * keyboard whenever something other than a text field gains focus.
 */
package com.zalvivik.dubai.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.models.ZalviVik;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;

import org.json.JSONObject;

public class KoiLoginActivity extends KoiBaseActivity implements View.OnFocusChangeListener {

    private LinearLayout mContainerLayout;

    private EditText mMobileEt;
    private EditText mPasswordET;
    private TextView mErrorTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before setContentView, so on this path initViews never runs and every
        // view field stays null.
        if (KoiApplication.isUserLoggedIn()) {
            navigateToMainActivity();
        } else {
            setContentView(R.layout.activity_login);
            initViews();

            try {
                // The version name is saved each time the login form is shown; a lookup failure is
                // only logged.
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                KoiPersistenceStoreUtil.saveVersionName(versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    private void initViews() {
        mContainerLayout = (LinearLayout) findViewById(R.id.lt_container);
        mMobileEt = (EditText) findViewById(R.id.et_mobile);
        mPasswordET = (EditText) findViewById(R.id.et_password);
        mErrorTv = (TextView) findViewById(R.id.tv_error_description);

        mMobileEt.setOnFocusChangeListener(this);
        mPasswordET.setOnFocusChangeListener(this);
        mContainerLayout.setOnFocusChangeListener(this);
        // Giving the container focus keeps focus off both text fields at start, and onFocusChange
        // then hides the keyboard.
        mContainerLayout.requestFocus();
    }

    public void onClickedLoginButton(View button) {
        // Clears any earlier error so a new attempt starts with a blank message.
        mErrorTv.setText("");
        // Trimming means input made only of spaces counts as empty and leads to the "empty" error
        // below.
        String mobile = mMobileEt.getText().toString().trim();
        String password = mPasswordET.getText().toString().trim();
        if (mobile != null && mobile.length() > 0 && password != null && password.length() > 0) {
            // The token is prefixed with "FCM@"; if getToken returns null, string concatenation
            // gives the text "FCM@null".
            String deviceToken = "FCM@"+FirebaseInstanceId.getInstance().getToken();

            Log.d("FCM TOKEN LOGIN: ", deviceToken);

            showProgressBar();

        KoiAPIManager.login(mobile, password, deviceToken, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonObject) {
                dismissProgressDialog();
                if (error != null) {
                    // Errors from the API are shown inline in the error view rather than as a
                    // toast.
                    mErrorTv.setText(error.getMessage());
                } else {
                    ZalviVik driver = new ZalviVik(jsonObject);
                    // The driver is saved before navigating, so the main activity can read the
                    // persisted driver.
                    KoiPersistenceStoreUtil.saveDriver(driver);
                    navigateToMainActivity();
                }
            }
        });

        } else {
            mErrorTv.setText(getString(R.string.error_mobile_password_empty));
        }


    }

    public void onClickedForgotPasswordButton(View button) {
        navigateToForgotPasswordActivity();
    }

    private void navigateToMainActivity() {
        navigateToActivityClass(KoiMainActivity.class, true);
    }

    private void navigateToTrialActivity() {
        navigateToActivityClass(KoiTrialActivity.class, false);
    }

    private void navigateToForgotPasswordActivity() {
        navigateToActivityClass(KoiForgotPasswordActivity.class, false);
    }

    private void dismissKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Moving between the two EditTexts keeps the keyboard open; it is hidden only when a
        // non-EditText view, such as the container, gains focus.
        if (hasFocus && !(v instanceof EditText)) {
            dismissKeyboard(v);
        }

    }
}
