/*
 * Sets, at construction, the typeface named by the view's koiFont XML attribute. applyCustomFont
 * is package-visible so KoiRadioButton can share it.
 */
package com.zalvivik.dubai.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.utils.KoiCustomFont;

/**
 * A TextView in the custom font named by the layout's koiFont attribute.
 */
public class KoiTextView extends TextView {

    public KoiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(this, attrs);
    }

    /**
     * Looks up the koiFont string, turns it into a typeface through KoiCustomFont, and recycles
     * the TypedArray once it has been read.
     */
    static void applyCustomFont(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.KoiFontView);
        view.setTypeface(KoiCustomFont.fromString(a.getString(R.styleable.KoiFontView_koiFont)).asTypeface(view.getContext()));
        a.recycle();
    }
}
