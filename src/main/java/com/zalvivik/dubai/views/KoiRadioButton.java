package com.zalvivik.dubai.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton in the custom font named by the layout's koiFont attribute.
 */
public class KoiRadioButton extends RadioButton {

    public KoiRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        KoiTextView.applyCustomFont(this, attrs);
    }
}
