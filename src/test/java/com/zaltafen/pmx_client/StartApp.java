/*
 * Walks through the app's first screens under Robolectric and prints them. It builds the splash
 * screen and, for at most four screens, lets each settle, prints its visible texts, then builds
 * whatever activity it started from the intent it recorded. settle uses the shared progress dialog
 * as a sign that work is still going on, and print walks the view tree depth-first. The server is
 * stopped in a finally block, so a failed screen still frees its port.
 */
package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.SplashScreenActivity;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.stub.PmxServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the stand-in server and runs the app in its Robolectric host, from the
 * launcher's splash screen on through each activity it starts, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must run before the splash screen is built, because the app starts talking to the server
        // during setup.
        Host.startServer();
        try {
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // The limit of four keeps the loop finite when screens keep starting one another, and
            // a screen that starts nothing ends the walk early.
            for (int screen = 0; screen < 4 && activity != null; screen++) {
                settle(activity);
                print(activity);
                Intent next = shadowOf(activity).getNextStartedActivity();
                // The next activity is built from its own intent, with its class loaded by the
                // name the intent's component carries.
                activity = next == null ? null
                        : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                                .asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            PmxServerStub.stop();
        }
    }

    /** Runs the main looper until the screen starts another one, or shows no progress dialog for two seconds. */
    private static void settle(Activity activity) throws InterruptedException {
        long start = System.currentTimeMillis();
        long quietSince = start;
        // Stops at the first of three things: a started activity, two seconds without a progress
        // dialog, or 15 seconds in total. For example, a dialog shown until 5 seconds ends the
        // wait at about 7 seconds.
        while (shadowOf(activity).peekNextStartedActivity() == null
                && System.currentTimeMillis() - quietSince < 2000 && System.currentTimeMillis() - start < 15000) {
            // Each check that finds the dialog showing restarts the two-second quiet window.
            if (ProgressDialogHelper.isShowing()) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        // A hidden view is skipped along with all its children, so only what the user could see
        // gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Prints the resource entry name of the view's id, or "-" for views that have none.
            String id = view.getId() == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(view.getId());
            System.out.println("  [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in their drawing order, so the output follows the layout from
            // top to bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
