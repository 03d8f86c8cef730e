/*
 * Hosts a WebView built in code and added to mainLayout at full size. It enables JavaScript and
 * loads a map page bundled in the app's assets. Five seconds later it calls the page's addMarker
 * function. Whether the page has finished loading by then is not checked.
 */
package com.zalvivik.dubai.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.utils.KoiViewUtil;

public class KoiTrialActivity extends KoiBaseActivity {
    WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial);


        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mWebView = new WebView(getApplicationContext());
        mWebView.setBackgroundColor(getResources().getColor(R.color.background_color_primary));
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mainLayout.addView(mWebView, KoiViewUtil.geRelativeLayoutLayoutMatchParentParams());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebView.loadUrl("file:///android_asset/koi_map_html.html");
        Handler handler = new Handler();
        // Runs once, 5000 ms after onCreate. The Handler is created on the main thread, so the
        // JavaScript call is made on that thread's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:addMarker()");
            }
        }, 5000);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        Log.d("APP","V2 TRIAL ACTIVITY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
