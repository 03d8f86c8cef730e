/*
 * Fits text to the view's inner box by laying it out off-screen at sizes one pixel apart, from
 * mMaxTextSize down to MIN_TEXT_SIZE, and keeping the first size that fits. Text changes, size
 * changes and setMaxTextSize all rerun the fit. Measuring uses a copy of the view's paint, so the
 * real paint changes only once, through setTextSize. The maximum starts as the size the layout
 * gave the view, in pixels.
 */
package com.zalvivik.dubai.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A KoiTextView that shrinks its text size, from the maximum down, until the text fits its box.
 */
public class KoiAutoResizeTextView extends KoiTextView {

    private static final float MIN_TEXT_SIZE = 8;
    private float mMaxTextSize;

    public KoiAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    private void resizeText() {
        // Compound padding also covers drawables placed beside the text, so these are the width
        // and height the text really gets.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Nothing to fit before the first layout.
        if (width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // The search stops at MIN_TEXT_SIZE even if the text still overflows. For example, with a
        // maximum of 20 px and text that fits only at 14 px, it tries 20, 19, and so on down to
        // 14, and keeps 14. A maximum of 8 or less is applied as it is, without any check.
        while (size > MIN_TEXT_SIZE && !fits(paint, width, height)) {
            size--;
            paint.setTextSize(size);
        }
        // Pixel units match getTextSize, the source of mMaxTextSize. The default sp unit would
        // scale the size again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(TextPaint paint, int width, int height) {
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // The text fits only if the wrapped layout is no taller than the box and has no more lines
        // than getMaxLines allows.
        return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
    }
}
