/*
 * Checks ChromecastManager moving radio playback to a cast device and back through a
 * MediaRouteButton. The first test plays the top radio in a real MediaService and clicks the
 * button to select the cast route. It waits for the device to play a stream from the local server
 * and receive the title, checks that a volume key raises the device volume by 0.1, and clicks
 * again to go back to local playback. The second test clicks again while the connection is up but
 * before the receiver app has started, and expects the client to disconnect.
 */
package com.garlano.ituner.chromecast;

import static com.garlano.ituner.media.MediaServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v7.app.MediaRouteButton;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.media.service.MediaService;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ChromecastManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void radioMovesToTheCastDeviceAndBack() throws Exception {
        MyApplication.getInstance().initializeDatabase();
        final MediaService service = Robolectric.setupService(MediaService.class);
        final ChromecastManager manager = ChromecastManager.getInstance();
        manager.onResume();
        service.open(RadioObject.getTopRadios(1).get(0));
        waitFor(() -> service.isPlaying());

        // Built on the service's context, since this test has no activity.
        MediaRouteButton button = new MediaRouteButton(service);
        button.setRouteSelector(manager.getMediaRouteSelector());
        button.performClick();
        final CastDevice device = CastDevice.STAND_IN;
        waitFor(() -> "PLAYING".equals(device.getPlayerState()) && service.isPlaying());
        // The loaded content id must lie under the local server's stream path.
        assertTrue(device.getLoadedContentId().startsWith(LocalServer.BASE_URL + "/stream/"));
        waitFor(() -> device.getReceivedMessages().toString().contains("title:"));

        double volume = device.getVolume();
        manager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up key adds 0.1 to the device volume; the 1e-9 tolerance absorbs
        // floating-point rounding.
        assertEquals(volume + 0.1, device.getVolume(), 1e-9);

        button.performClick();
        // The second click leaves the route: the API client is dropped, playback continues
        // locally, and the device no longer runs a receiver app.
        waitFor(() -> manager.getGoogleApiClient() == null && service.isPlaying());
        assertNull(device.getRunningApplicationId());
        service.stop(true);
        manager.onPause();
        service.onDestroy();
    }

    @Test
    public void leavingTheCastRouteBeforeTheReceiverAppStartsDisconnects() throws Exception {
        ChromecastManager manager = ChromecastManager.getInstance();
        manager.onResume();
        MediaRouteButton button = new MediaRouteButton(MyApplication.getInstance());
        button.setRouteSelector(manager.getMediaRouteSelector());
        button.performClick();
        GoogleApiClient client = manager.getGoogleApiClient();
        // Runs up to the connection; the receiver app's launch result is still to come.
        for (int i = 0; i < 100 && !client.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(client.isConnected());
        // Leaving the route at this point must disconnect at once, without running the looper.
        button.performClick();
        assertFalse(client.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        manager.onPause();
    }
}
