/*
 * Builds a launcher intent limited to the app's own package, asks the package manager for each
 * activity that answers it, and starts each one by class name through the ScreenHarness, so a
 * screen added to the manifest is covered without changes here. For each started screen it prints
 * the toolbar title and then branches on whether the layout holds a WebView: a web screen prints
 * only the URL its shadow last loaded, and any other screen is read as a playlist screen. The text
 * and shown helpers read labels and visibility by id.
 */
package com.mivorio.dev842139.app1023827;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app: each screen the manifest offers the launcher is started from its launcher intent
 * under Robolectric, with the app's services behind it, and what it shows is printed: a playlist
 * screen's rows and controls, the web page screen's loaded page.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AppStart {
    @Test
    public void startsEachLauncherScreen() throws Exception {
        ScreenHarness harness = new ScreenHarness();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(harness.app.getPackageName());
        for (ResolveInfo info : harness.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The manifest's class name is loaded reflectively and narrowed with asSubclass, which
            // throws ClassCastException if a launcher entry is not an Activity; get() takes the
            // created screen from the returned controller.
            Activity screen = harness.start(Class.forName(info.activityInfo.name).asSubclass(Activity.class)).get();
            System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            WebView page = (WebView) screen.findViewById(R.id.webView1);
            if (page != null) {
                System.out.println("  " + shadowOf(page).getLastLoadedUrl());
                // Moving on to the next screen keeps the playlist reading below from running on a
                // screen that has a WebView.
                continue;
            }
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            // Only children the RecyclerView has laid out are printed, so under the h800dp
            // qualifier a long playlist can print fewer rows than it holds.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - "
                        + text(row, R.id.row_description) + " " + text(row, R.id.row_status));
            }
            View controls = screen.findViewById(R.id.music_controls);
            // Each control's name is printed only while it is VISIBLE, so a hidden or gone control
            // drops out of the line.
            System.out.println("  [" + text(controls, R.id.track_title) + "] " + text(controls, R.id.time_current)
                    + " / " + text(controls, R.id.time_total) + "  controls:"
                    + shown(screen, R.id.indicator_shuffle, "shuffle") + shown(screen, R.id.prev, "previous")
                    + shown(screen, R.id.play, "play") + shown(screen, R.id.pause, "pause")
                    + shown(screen, R.id.next, "next") + shown(screen, R.id.indicator_repeat, "repeat"));
        }
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if the
        // parent lacks it, which fails the run.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String shown(Activity screen, int id, String name) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? " " + name : "";
    }
}
