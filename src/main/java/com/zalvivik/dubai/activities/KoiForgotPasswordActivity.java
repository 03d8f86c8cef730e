/*
 * Lets a user request a password reset by email. The button handler checks that the trimmed email
 * is not empty, shows a progress bar, calls the reset endpoint and reports the outcome as a toast;
 * the action bar's up arrow goes back to the parent screen.
 */
package com.zalvivik.dubai.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.managers.KoiAPIManager;
import com.zalvivik.dubai.utils.KoiError;
import com.zalvivik.dubai.utils.KoiUtil;

import org.json.JSONObject;

public class KoiForgotPasswordActivity extends KoiBaseActivity {

    private EditText mEmailET;
    private TextView mErrorTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmailET = (EditText) findViewById(R.id.et_forgot_password_email);
        mErrorTv = (TextView) findViewById(R.id.tv_forgot_password_error_description);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the up arrow because it is handled here; every other item is passed to
        // the superclass.
        boolean optionSelected = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                optionSelected = super.onOptionsItemSelected(item);
        }

        return optionSelected;

    }

    public void onClickedResetPassword(View v) {

        // Clears any earlier error so that a retry starts blank.
        mErrorTv.setText("");

        String email = mEmailET.getText().toString().trim();

        // Whitespace-only input is empty after trim (for example, "  " gives length 0), and then
        // no request is sent.
        if (email == null || email.length() <= 0) {
            mErrorTv.setText(getString(R.string.error_mobile_password_empty));
            return;
        }

        showProgressBar();
        KoiAPIManager.resetPassword(email, new KoiAPIManager.KoiApiHandler() {
            @Override
            public void onResponseReceived(KoiError error, JSONObject jsonResponse) {
                // Dismissed before either branch, so the progress bar ends on error and on success
                // alike.
                dismissProgressDialog();
                if (error != null) {
                    KoiUtil.showToastOnTop(KoiForgotPasswordActivity.this, error.getMessage());
                } else {
                    try {
                        // On success, a blank or missing meta message shows nothing, and any
                        // exception while reading it is only printed.
                        String message = KoiAPIManager.getMetaMessage(jsonResponse);
                        if (message != null && message.trim().length() > 0) {
                            KoiUtil.showToastOnTop(KoiForgotPasswordActivity.this, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
