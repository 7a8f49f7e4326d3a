/*
 * Checks the car-mode player screen against a real MediaService and the local server. The test
 * points the application's service binding at a service Robolectric set up, marks the head unit
 * connected, and opens CarActivity. It then opens the top radio, checks the buffering percentage
 * in the subtitle, moves to the playlist's next item with the next button, and stops with the stop
 * button. Finally it disconnects the head unit and expects the activity to finish and start
 * DrawerMainActivity. waitFor, shared with MediaServiceTest, polls until the playback state
 * changes.
 */
package com.garlano.ituner.activities;

import static com.garlano.ituner.media.MediaServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.Playable;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.car.CarPlaylistManager;
import com.garlano.itunerlib.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void carPlayerStepsThroughThePlaylistAndLeavesOnDisconnect() throws Exception {
        // The database must be ready before top radios and the playlist manager are queried.
        MyApplication.getInstance().initializeDatabase();
        final MediaService service = Robolectric.setupService(MediaService.class);
        // A bindService on the application for this component connects with the given binder, so
        // the activity's bind succeeds inside the test.
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(service, MediaService.class), new Binder());
        MySpinServerSDK.sharedInstance().setHeadUnitConnected(true);
        CarActivity activity = Robolectric.buildActivity(CarActivity.class).setup().get();

        RadioObject first = RadioObject.getTopRadios(1).get(0);
        // Worked out before playback starts, so the later check compares against the first radio's
        // neighbour in the playlist.
        final Playable next = CarPlaylistManager.getInstance().getNext(first);
        assertNotNull(next);
        service.open(first);
        service.onBufferingUpdate(null, 40);
        // One task: the pending local broadcasts, before the stream's own updates can arrive.
        shadowOf(Looper.getMainLooper()).runOneTask();
        TextView subtitle = (TextView) activity.findViewById(R.id.tv_metadata_subtitle);
        // The expected text comes from getString with the same argument, 40, so the check holds in
        // any locale.
        assertEquals(activity.getString(R.string.trans_general_loading_percentage, 40), subtitle.getText().toString());

        waitFor(() -> service.isPlaying());
        activity.findViewById(R.id.ib_car_next).performClick();
        // Ids are compared rather than objects, since the service may hold a different Playable
        // instance for the same item.
        waitFor(() -> service.isPlaying() && service.getCurrentPlayable().getId() == next.getId());
        activity.findViewById(R.id.ib_car_stop).performClick();
        assertTrue(service.isStoped());

        MySpinServerSDK.sharedInstance().setHeadUnitConnected(false);
        // Idling runs the work the disconnect posted before the activity's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(DrawerMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // setupService created the service outside any lifecycle the runner ends, so the test
        // stops and destroys it itself.
        service.stop(true);
        service.onDestroy();
    }
}
