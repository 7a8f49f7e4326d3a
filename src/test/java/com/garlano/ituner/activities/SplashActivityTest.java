/*
 * Runs SplashActivity until it hands off, then checks which main screen it picks and what that
 * screen shows. runSplash advances the main looper in 100 ms steps while background work runs,
 * until the splash finishes, and returns the intent it started. The phone tests build
 * DrawerMainActivity from that intent and read the drawer rows; the tablet test builds
 * TabletMainActivity and reads its central menu buttons. The link test follows the radio id from
 * the intent into the command the app sends to MediaService. One test pauses the splash while its
 * work completes to check that resuming still moves on.
 */
package com.garlano.ituner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;

import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Labels in display order; the same list is asserted for the phone drawer and the tablet
     * central menu.
     */
    private static final List<String> MENU = Arrays.asList("Home", "Radios", "Podcasts", "Tops", "Favourites", "Settings");

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    /**
     * Runs the splash the launcher (or a link) starts until it opens the main screen, and returns
     * the intent it started that screen with.
     */
    private static Intent runSplash(Intent launch) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The timer runs on the main looper, the database copy on a background thread.
        for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("splash still showing", splash.isFinishing());
        // The first activity the splash started, or null if it started none.
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Reads the menu label of each direct child of the container, in child order; every child must
     * contain a menu_button_text view.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i).findViewById(R.id.menu_button_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void splashOpensPhoneMainWithDrawer() throws Exception {
        Intent main = runSplash(new Intent(Intent.ACTION_MAIN));
        assertEquals(DrawerMainActivity.class.getName(), main.getComponent().getClassName());
        // The splash puts -1 when no radio was linked; the default of 0 keeps a missing extra from
        // passing.
        assertEquals(-1, main.getIntExtra(SplashActivity.INTENT_RADIO_EXTRA, 0));

        DrawerMainActivity activity = Robolectric.buildActivity(DrawerMainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        List<String> rows = new ArrayList<>();
        // Rows are built from the adapter with no convertView, so every item counts, not just
        // those laid out on screen.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            rows.add(((TextView) row.findViewById(R.id.menu_button_text)).getText().toString());
        }
        assertEquals(MENU, rows);
        // Home is shown at once, in the content frame.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.drawer_content_frame));
    }

    @Test
    public void splashPausedByADialogScreenOpensTheMainScreenWhenItResumes() throws Exception {
        MyApplication.getInstance().initializeDatabase();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // A dialog-style screen on top pauses the splash without stopping it, while the timer and
        // the database task finish.
        controller.pause();
        // A fixed 100 rounds (10 s of looper time) with no early exit, so both the timer and the
        // database task finish while the splash is paused.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        controller.resume();
        // Idles so any work the resume posted runs before the finish is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("splash still showing", controller.get().isFinishing());
        assertEquals(DrawerMainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void splashOpensTabletMainWithCentralMenu() throws Exception {
        Intent main = runSplash(new Intent(Intent.ACTION_MAIN));
        assertEquals(TabletMainActivity.class.getName(), main.getComponent().getClassName());

        TabletMainActivity activity = Robolectric.buildActivity(TabletMainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MENU, texts((ViewGroup) activity.findViewById(R.id.tablet_central_menu_button_container)));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.tablet_container_secondary));
    }

    @Test
    public void linkedRadioReachesMediaService() throws Exception {
        MyApplication.getInstance().initializeDatabase();
        RadioObject radio = RadioObject.getAll().get(0);

        // The launch is a view intent whose path ends in the radio's id, as when a link opens the
        // app.
        Intent main = runSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ituner.example/radio/" + radio.mId)));
        assertEquals(radio.mId, main.getIntExtra(SplashActivity.INTENT_RADIO_EXTRA, -1));

        Intent command;
        // Skips other started services until MediaService's command; if no such command was
        // queued, the queue runs out and the test fails with an exception.
        do {
            command = shadowOf(MyApplication.getInstance()).getNextStartedService();
        } while (!MediaService.class.getName().equals(command.getComponent().getClassName()));
        assertEquals("INTENT_RADIO", command.getStringExtra("NOTIFICATION_COMMAND"));

        // The service is built from that very command, so the radio id travels from the link to
        // the main intent, the service command and the current playable.
        MediaService service = Robolectric.buildService(MediaService.class, command).create().startCommand(0, 1).get();
        assertEquals(radio.mId, service.getCurrentPlayable().getId());
    }
}
