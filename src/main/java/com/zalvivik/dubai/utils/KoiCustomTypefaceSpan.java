/*
 * Applies one typeface to a span of text, both when it is drawn and when it is measured.
 */
package com.zalvivik.dubai.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text in the given typeface.
 */
public class KoiCustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public KoiCustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Setting the typeface for measuring as well keeps the layout widths in line with the
        // drawn glyphs.
        paint.setTypeface(mTypeface);
    }
}
