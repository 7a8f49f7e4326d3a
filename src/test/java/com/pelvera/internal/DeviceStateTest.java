/*
 * Checks how the SDK reacts to device state: bluetooth turned off and on, location fixes leading
 * to venue and beacon lookups, bluetooth turned off in the background, a device without bluetooth,
 * and LatLongTracker started and stopped out of order. Most tests build an XoneHost, init
 * XoneManager, deliver the start intent and wait for scanning before they change anything. Each
 * state change switches the adapter and sends the matching broadcast by hand. Server calls are
 * read from BeaconServiceHandler's log, counted from its size at the start of the test.
 */
package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;

import localserver.BeaconServiceHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStateTest {
    /**
     * Stays null in tests that never build a host, which tearDown checks.
     */
    private XoneHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.destroy();
        }
    }

    /**
     * Inits with the application rather than an activity. The one-second event buffer gets
     * bluetooth events to the server within the waits, and scanning gets up to 15 s to begin.
     */
    private void startSdk() throws Exception {
        mHost = new XoneHost(",\"eventSendBufferSeconds\":1");
        XoneManager.init(RuntimeEnvironment.getApplication(), "TEST_APP_KEY");
        assertTrue(mHost.deliverStart());
        XoneHost.await(XoneManager::isBluetoothScanning, 15000);
    }

    @Test
    public void bluetoothOffStopsScanningAndOnStartsIt() throws Exception {
        startSdk();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is disabled and the state broadcast sent, so both what the SDK reads and
        // what it is told say off.
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        XoneHost.await(() -> !XoneManager.isBluetoothScanning(), 8000);
        adapter.enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        XoneHost.await(XoneManager::isBluetoothScanning, 8000);
        // bluetoothOn is awaited; bluetoothOff was sent before it and must already be logged.
        XoneHost.await(() -> BeaconVisitTest.names(BeaconServiceHandler.events()).contains("bluetoothOn"), 8000);
        assertTrue(BeaconVisitTest.names(BeaconServiceHandler.events()).contains("bluetoothOff"));
    }

    @Test
    public void locationFixAsksForNearbyVenues() throws Exception {
        // The call log spans earlier tests, so only calls after this index count.
        int before = BeaconServiceHandler.calls().size();
        startSdk();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.7420);
        fix.setLongitude(-73.9900);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Once the SDK's location request is in place, the fused provider hands the fix to the service as a
        // start intent.
        XoneHost.await(() -> {
            shadowOf(manager).simulateLocation(fix);
            return mHost.deliverStart();
        }, 8000);
        XoneHost.await(() -> BeaconServiceHandler.calls().subList(before, BeaconServiceHandler.calls().size())
                .contains("nearbyVenues"), 8000);
    }

    @Test
    public void scanStopPostedToAListenerClearedMeanwhileIsDropped() throws Exception {
        startSdk();
        // A listener with empty bodies, set so the stop has a receiver until it is cleared.
        XoneManager.setBluetoothListener(new XoneBluetoothListener() {
            @Override
            public void onBluetoothStart() {
            }

            @Override
            public void onBluetoothStop() {
            }
        });
        XoneHost.idle();
        BluetoothAdapter.getDefaultAdapter().disable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        XoneHost.idle();
        // The scan stops on the service thread, which posts the stop to the main thread; the listener is
        // cleared before that post runs.
        for (long end = System.currentTimeMillis() + 8000; XoneManager.isBluetoothScanning()
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        mHost.mService.get().setBluetoothListener(null);
        XoneHost.idle();
        assertFalse(XoneManager.isBluetoothScanning());
    }

    @Test
    public void expiredVenueNearAFixInsideTheServerRadiusHasItsBeaconsLookedUp() throws Exception {
        int before = BeaconServiceHandler.calls().size();
        // Inits with the application and no short event buffer; only the cache's venue expiry
        // matters here.
        mHost = new XoneHost(",\"contextMaxAge\":0");
        XoneManager.init(RuntimeEnvironment.getApplication(), "TEST_APP_KEY");
        assertTrue(mHost.deliverStart());
        XoneHost.await(XoneManager::isBluetoothScanning, 15000);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A one-slot array, because the lambda can't change a plain local. It alternates the
        // latitude between 40.7420 and 40.7430, 0.001 degrees apart.
        int[] fixes = {0};
        // The first fix asks for nearby venues; later ones, 110 m apart inside the answer's radius, are
        // served from the cache, whose venues have expired at once.
        XoneHost.await(() -> {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(fixes[0]++ % 2 == 0 ? 40.7420 : 40.7430);
            fix.setLongitude(-73.9900);
            fix.setAccuracy(20f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
            mHost.deliverStart();
            return BeaconServiceHandler.calls().subList(before, BeaconServiceHandler.calls().size())
                    .contains("lookupBeacons");
        }, 10000);
    }

    @Test
    public void bluetoothOffInTheBackgroundStopsTheScan() throws Exception {
        mHost = new XoneHost(",\"eventSendBufferSeconds\":1");
        // Inited with an activity, so pausing it moves the SDK into the background.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        XoneManager.init(screen.get(), "TEST_APP_KEY");
        assertTrue(mHost.deliverStart());
        XoneHost.await(XoneManager::isBluetoothScanning, 15000);
        screen.pause();
        XoneHost.await(() -> mHost.mService.get().isBackground(), 8000);
        BluetoothAdapter.getDefaultAdapter().disable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The system fires the SDK's wake-up alarm once it is due.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // Each round fires every scheduled alarm that has a real trigger time, skipping those at
        // Long.MAX_VALUE. It then delivers the start intents the alarms produced, and ends once
        // scanning has stopped.
        XoneHost.await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                try {
                    if (alarm.triggerAtTime != Long.MAX_VALUE) {
                        alarms.fireAlarm(alarm);
                    }
                } catch (IllegalArgumentException replaced) {
                    // The scan cycle set a new wake-up meanwhile, which replaced this one; the next round fires it.
                }
            }
            mHost.deliverStart();
            return !XoneManager.isBluetoothScanning();
        }, 8000);
    }

    @Test
    public void deviceWithoutBluetoothReadsAsOff() {
        // No XoneHost here: only the monitor is initialised, on a device that reports no bluetooth
        // support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothStateMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        assertFalse(BluetoothStateMonitor.getInstance().isBluetoothOn());
    }

    @Test
    public void locationTrackerRestartedAndStoppedBeforeItConnectsThrowsNothing() throws Exception {
        // The host supplies the local server and configuration; the tracker is driven directly,
        // without the service.
        mHost = new XoneHost("");
        LatLongTracker tracker = new LatLongTracker();
        tracker.start();
        // Idling lets the first connection complete before the stop and restart.
        XoneHost.idle();
        tracker.stop();
        tracker.start();
        // Asked for a fix, then stopped, before the new connection completes.
        tracker.requestLocationUpdate(location -> { }, null, null);
        tracker.stop();
    }

    @Test
    public void timedOutLocationRequestGetsTheLessAccurateFix() throws Exception {
        mHost = new XoneHost("");
        LatLongTracker tracker = new LatLongTracker();
        tracker.start();
        XoneHost.idle();
        Location[] answer = {null};
        // Asks for 10 m accuracy with a 1000 ms timeout, then runs the main looper 2 s ahead so
        // the timeout has passed.
        tracker.requestLocationUpdate(location -> answer[0] = location, 10f, 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setAccuracy(500f);
        // A 500 m fix, worse than asked, arrives afterwards and must still reach the callback.
        tracker.handleIntent(new Intent().putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, fix));
        assertEquals(500f, answer[0].getAccuracy(), 0);
        tracker.stop();
    }
}
