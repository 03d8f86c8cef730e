/*
 * Draws its text shifted down by the gap between the view's height and its text baseline, less 5
 * pixels. The gap is measured once, on the first draw, and reused afterwards.
 */
package com.zalvivik.dubai.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

public class KoiBottomAlignedTextView extends KoiTextView {
	
	int height;
	int baseline;
	int offset;
	float scale;
	boolean done;
	
	public KoiBottomAlignedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		height = getHeight();
		baseline = getBaseline();
		offset = height - baseline;
		
		scale = (float) height / (height - 2 * offset);
		
		setIncludeFontPadding(false);
		
		setGravity(getGravity() | Gravity.BOTTOM);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With height 60 and baseline 48 the offset is 12, so text is drawn 7 pixels lower. Later
		// size changes are not picked up because done stays true.
		if (!done) {
			height = getHeight();
			baseline = getBaseline();
			offset = height - baseline;
			done = true;
		}
		
		// Shift the baseline down to accommodate the full text height
		canvas.translate(0, offset-5);
	
		super.onDraw(canvas);
	}

}
