/*
 * Drives the watch side through StandInWatch. A request message must make the phone publish
 * popular radios and favourite images as data items. A start message must get MediaService playing
 * and its metadata published. A newly added favourite must have its image published while the main
 * looper is never run. Each test initialises the database and idles the main looper before sending
 * anything.
 */
package com.garlano.ituner.wear;

import static com.garlano.ituner.media.MediaServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.StandInWatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void watchGetsRadiosWithImagesAndStartsOne() throws Exception {
        MyApplication app = MyApplication.getInstance();
        app.initializeDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        // The request needs no payload; the assertion checks that sendMessage reports the message
        // as handled.
        assertTrue(StandInWatch.sendMessage(app, "/MESSAGE/REQUESTAPPS/", new byte[0]));
        waitFor(() -> StandInWatch.getDataItem("/com.garlano.mytunerwear/APPS/") != null);
        DataMap top = StandInWatch.getDataItem("/com.garlano.mytunerwear/APPS/").getDataMap("com.garlano.mytunerwear.extra.mostpopular");
        // At least two popular radios must be listed under the mostpopular map.
        assertTrue(top.keySet().size() >= 2);
        waitFor(() -> StandInWatch.getDataItem("/com.garlano.mytunerwear/IMAGES_FAVS/") != null);
        assertTrue(StandInWatch.getDataItem("/com.garlano.mytunerwear/IMAGES_FAVS/").keySet().size() >= 2);

        RadioObject radio = RadioObject.getTopRadios(1).get(0);
        // The payload is the radio's id as ASCII digits.
        StandInWatch.sendMessage(app, "/MESSAGE/STARTRADIO/", String.valueOf(radio.mId).getBytes(StandardCharsets.US_ASCII));
        // The message only asks for the service to start. The recorded start intent is taken here
        // and delivered by hand to a MediaService the test creates.
        Intent command = shadowOf(app).getNextStartedService();
        final MediaService service = Robolectric.setupService(MediaService.class);
        service.onStartCommand(command, 0, 1);
        // Waits until the service plays and the metadata item's playing field reads 2, so the
        // title compared next is the one for the running radio.
        waitFor(() -> service.isPlaying() && StandInWatch.getDataItem("/com.garlano.mytunerwear/CURRENT_METADATA/") != null
                && StandInWatch.getDataItem("/com.garlano.mytunerwear/CURRENT_METADATA/").getInt("com.garlano.mytunerwear.extra.metadata.playing") == 2);
        assertEquals(service.getCurrentTitle(), StandInWatch.getDataItem("/com.garlano.mytunerwear/CURRENT_METADATA/")
                .getString("com.garlano.mytunerwear.extra.metadata.title"));
        // Playback is stopped and the service destroyed so nothing keeps running into the next
        // test.
        service.stop(true);
        service.onDestroy();
    }

    @Test
    public void aNewFavouritesImageReachesTheWatchWhileTheMainThreadIsBusy() throws Exception {
        MyApplication app = MyApplication.getInstance();
        app.initializeDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        List<RadioObject> top = RadioObject.getTopRadiosForCountry(Preferences.getDefaultCountry(), 10L);
        RadioObject radio = null;
        // Takes the first radio that is not among the default country's top 10. If every radio is
        // among them, radio stays null.
        for (RadioObject candidate : RadioObject.getAll()) {
            if (radio == null && !top.contains(candidate)) {
                radio = candidate;
            }
        }
        UserSelectedEntitiesObject.togglePlayableAsFavorite(app, radio);
        // The main looper is not run from here on: the images are fetched apart from it.
        String key = String.valueOf(radio.mId);
        // Waits at most 500 × 20 ms = 10 s with plain sleeps only, so the image has to arrive from
        // a thread other than the main looper.
        for (int i = 0; i < 500 && !hasImage(key); i++) {
            Thread.sleep(20);
        }
        assertTrue(hasImage(key));
    }

    /**
     * True only when the favourites-images item exists and holds the radio's id as a key.
     */
    private static boolean hasImage(String key) {
        DataMap images = StandInWatch.getDataItem("/com.garlano.mytunerwear/IMAGES_FAVS/");
        return images != null && images.keySet().contains(key);
    }
}
