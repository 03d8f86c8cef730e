/*
 * Shows and hides a LinearLayout with an optional animation. Every constructor loads default in
 * and out animations from resources. show and hide start the current animation and then set the
 * visibility at once, and the override methods replace the animation used by later calls.
 */
package com.zalvivik.dubai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zalvivik.dubai.R;

public class KoiAnimatingLayout extends LinearLayout {
	
	Context mContext;
	AnimationSet mInAnimation;
	AnimationSet mOutAnimation;

	public KoiAnimatingLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initAnimations();
	}

	public KoiAnimatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initAnimations();
	}

	public KoiAnimatingLayout(Context context) {
		super(context);
		mContext = context;
		initAnimations();
	}
	
	private void initAnimations() {
		// The loaded animations are cast to AnimationSet, so each resource must define a set.
		mInAnimation = (AnimationSet) AnimationUtils.loadAnimation(mContext, R.anim.widen_to_fit);
		mOutAnimation = (AnimationSet) AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
	}
	
	public void show(boolean animate) {
		if(animate) {
			startAnimation(mInAnimation);
		}
		setVisibility(View.VISIBLE);
	}
	
	public void hide(boolean animate) {
		if(animate) {
			startAnimation(mOutAnimation);
		}
		setVisibility(View.GONE);
	}
	
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
	
	public void overrideDefaultInAnimation(AnimationSet inAnimation) {
		mInAnimation = inAnimation;
	}
	
	public void overrideDefaultOutAnimation(AnimationSet outAnimation) {
		mOutAnimation = outAnimation;
	}
}
