/*
 * Maps font names to asset files and turns each file into a Typeface kept in KoiCache's shared
 * font cache, so later calls reuse it instead of reading the asset again.
 */
package com.zalvivik.dubai.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.zalvivik.dubai.application.KoiCache;

import java.util.Locale;

public enum KoiCustomFont {

    HELVETICA_CONDENSED_BOLD("fonts/RobotoCondensed-Bold.ttf"),             // 0
    HELVETICA_CONDENSED("fonts/HelveticaNeueLTStd-Cn.otf"),                 // 1
    HELVETICA_THIN("fonts/HelveticaNeueLTStd-Th.otf"),                      // 2
    HELVETICA_CONDENSED_THIN("fonts/HelveticaNeueLTStd-ThCn.otf"),          // 3
    HELVETICA_CONDENSED_LIGHT("fonts/HelveticaNeueLTStd-UltLtCn.otf"),      // 4
    HELVETICA_REGULAR("fonts/Helvetica.otf"),                               // 5
    HELVETICA_LIGHT("fonts/Helvetica-Light.otf"),                           // 6
    HELVETICA_BOLD("fonts/Helvetica-Bold.ttf");                             // 7

    private final String mFileName;
    public final static String DEFAULT_FONT_NAME = "helvetica_regular";

    KoiCustomFont(String fileName) {
        mFileName = fileName;
    }

    /**
     * Null selects DEFAULT_FONT_NAME; upper-casing with Locale.US turns "helvetica_regular" into
     * HELVETICA_REGULAR whatever the device locale, and a name matching no constant makes valueOf
     * throw IllegalArgumentException.
     */
    public static KoiCustomFont fromString(String fontName) {
        fontName = (fontName == null) ? DEFAULT_FONT_NAME : fontName;
        return KoiCustomFont.valueOf(fontName.toUpperCase(Locale.US));
    }

    public Typeface asTypeface(Context context) {
        Typeface typeface;
        // A key mapped to null counts as a miss, so the asset is loaded again and the entry
        // overwritten.
        if (KoiCache.getSharedCache().getFontCache().containsKey(mFileName) && KoiCache.getSharedCache().getFontCache().get(mFileName) != null) {
            typeface = KoiCache.getSharedCache().getFontCache().get(mFileName);
        } else {
            typeface = Typeface.createFromAsset(context.getAssets(), mFileName);
            KoiCache.getSharedCache().getFontCache().put(mFileName, typeface);
        }
        return typeface;
    }
}
