/*
 * Boots the app as a launcher tap would. It finds the manifest's launcher activity through the
 * package manager and builds it. If that activity starts another one at once, it builds that one
 * too, with the intent it was started with. After idling the main looper, it walks the visible
 * view tree depth first and prints each text view's text, or its hint when the text is empty.
 */
package com.zalvivik.dubai;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvivik.dubai.stub.KoiBackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a phone would (the application, then the manifest's launcher
 * activity) and prints the text the screen shows. Run: mvn -q test -Dtest=KoiStart
 * Without -Dkoi.api.url it starts the backend stand-in in this process and points the app at it.
 */
@RunWith(KoiTestRunner.class)
public class KoiStart {

    @Test
    public void start() throws Exception {
        // An existing koi.api.url is used unchanged. Otherwise the backend is started with 0 and
        // the base URL it returns becomes the property.
        if (System.getProperty("koi.api.url") == null) {
            System.setProperty("koi.api.url", KoiBackendStub.start(0));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first resolved launcher activity is used; an empty list throws at get(0).
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> activityClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Only one following activity is built; any activity that one starts is not.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + text);
    }

    static void collectText(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with all its children, matching what the
        // screen shows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint. For example, an empty field hinting "Mobile"
            // prints "Mobile".
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        // Buttons and edit fields are TextViews, so their text prints too. Child views are visited
        // in index order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
