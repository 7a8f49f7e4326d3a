/*
 * Follows the app's own chain of activity starts from the launcher entry and dumps the final
 * screen's visible text as an indented tree. Each pass builds the activity named by the current
 * intent, then polls that activity's started-activity queue while advancing the main looper's
 * clock. The loop ends when no new start appears within the polling window. print walks the view
 * hierarchy depth first, skipping gone subtrees and expanding adapter-backed lists through their
 * adapters.
 */
package com.garlano.ituner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * The README's start command: the host's part of starting the app in Robolectric. The local server is started,
 * then Android creates MyApplication from the manifest, the launcher activity is resolved from the manifest and
 * started, the main looper runs on, and each activity the app opens is started in turn; then the shown activity
 * and the texts on its screen are printed. -Ddevice=tablet gives a large screen (sw600dp).
 * Not a test (Surefire's default includes leave it out); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Up before Android creates MyApplication, which asks the backend for its ad settings. */
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void start() throws Exception {
        // Set before any activity is built, so every activity resolves its resources for the large
        // landscape configuration.
        if ("tablet".equals(System.getProperty("device"))) {
            RuntimeEnvironment.setQualifiers("+sw600dp-land");
        }
        Context app = RuntimeEnvironment.getApplication();
        // Device-side configuration of the beacon SDK: its service address is this machine's server.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "XoneConfiguration"))) {
            out.write("{\"beaconServiceBaseUrl\":\"" + LocalServer.BASE_URL + "\"}");
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // Each intent is turned into a real activity by its component's class name; a class
            // that is not an Activity fails the asSubclass cast.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = null;
            // Each round advances the looper clock by 100 ms and sleeps 20 ms of real time for
            // background threads, for at most 100 rounds (10 s of looper time). The first started
            // activity found ends the wait and becomes the next one to build.
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        System.out.println("shown: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // Empty texts are skipped, so labels without content do not clutter the dump.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Rows come fresh from the adapter with no convertView rather than from the list's current
        // children. Every item is printed, not only those laid out on screen, and each gets a
        // further "- " prefix.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, (ViewGroup) list), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            // Plain groups keep the same indent, so layout nesting does not show in the output;
            // only adapter items are indented.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
