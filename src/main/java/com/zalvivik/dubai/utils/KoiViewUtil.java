/*
 * Small static view helpers: visibility toggles, image loading by URL through the shared
 * ImageLoader, dp to pixel conversion and full-size RelativeLayout params.
 */
package com.zalvivik.dubai.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The visibility setters accept null views: the header views stay null when no action bar was built.
 */
public class KoiViewUtil {

    public static void setViewVisible(View view, boolean visible) {
        setViewVisible(view, visible, false);
    }

    /**
     * A hidden view becomes INVISIBLE and keeps its space, unless gone is true, which removes it
     * from layout; the two-argument form always keeps the space.
     */
    public static void setViewVisible(View view, boolean visible, boolean gone) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : gone ? View.GONE : View.INVISIBLE);
        }
    }

    public static void setImageUrlForImageView(ImageView imageView, String url) {
        // Loading is asynchronous, and the shared ImageLoader must be initialised before this
        // call.
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static float getPx(Context context, int dp) {
        // Scales by the display density: 10 dp on a screen with density 2 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static RelativeLayout.LayoutParams geRelativeLayoutLayoutMatchParentParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
