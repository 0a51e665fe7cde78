/*
 * Starts the app under Robolectric the way a launcher would and prints what its first screen
 * shows. It resolves the MAIN/LAUNCHER intent to an activity and drives that activity through
 * start-up. It then walks the window's view tree depth first, printing each visible toolbar title
 * and each non-empty text to standard output.
 */
package com.aa3.easybillsreminder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the launcher activity the way Android does and prints
 * the texts its first screen shows. Not part of the test run (its name has no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the package declares no launcher activity the list is
        // empty and this throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Names the resolved component explicitly, so the activity receives an intent addressed to
        // it, as a launcher sends.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() drives the activity through create, start, post-create, resume and visible. The
        // class is loaded by reflection from the manifest name, so this needs no change if the
        // launcher activity changes.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        StringBuilder screen = new StringBuilder("Started " + info.activityInfo.name + "; the screen shows:\n");
        collect(activity.getWindow().getDecorView(), screen);
        System.out.print(screen);
    }

    private static void collect(View view, StringBuilder screen) {
        // Both INVISIBLE and GONE views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A Toolbar is also a ViewGroup, so after its title is recorded the loop below still
        // visits its children.
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            screen.append("  [title] ").append(((Toolbar) view).getTitle()).append('\n');
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so printed lines follow the tree's
            // child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
