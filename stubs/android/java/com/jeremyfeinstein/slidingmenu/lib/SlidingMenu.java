// Stand-in for the SlidingMenu library: holds the activity's content and a menu shown over it, without sliding.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout mBehind;
    private boolean mSlidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(GONE);
        addView(mBehind);
    }

    // Nothing slides, so mode, touch modes, shadow, offset and fade change nothing here.
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setTouchmodeMarginThreshold(int touchmodeMarginThreshold) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setBehindOffsetRes(int resId) {
    }

    public void setFadeDegree(float fadeDegree) {
    }

    /** Moves the activity's content views into this view, below the menu, in the same window. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; content.getChildCount() > 0; i++) {
            View child = content.getChildAt(0);
            content.removeView(child);
            addView(child, i);
        }
        content.addView(this);
    }

    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
    }

    public void setSlidingEnabled(boolean slidingEnabled) {
        mSlidingEnabled = slidingEnabled;
    }

    public boolean isMenuShowing() {
        return mBehind.getVisibility() == VISIBLE;
    }

    public void showMenu(boolean animate) {
        if (mSlidingEnabled) {
            mBehind.setVisibility(VISIBLE);
        }
    }

    public void showContent(boolean animate) {
        mBehind.setVisibility(GONE);
    }
}
