package com.pelvera.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;

import com.pelvera.XoneManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.BeaconServiceHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStateTest {
    private XoneHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.destroy();
        }
    }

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
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        XoneHost.await(() -> !XoneManager.isBluetoothScanning(), 8000);
        adapter.enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        XoneHost.await(XoneManager::isBluetoothScanning, 8000);
        XoneHost.await(() -> BeaconVisitTest.names(BeaconServiceHandler.events()).contains("bluetoothOn"), 8000);
        assertTrue(BeaconVisitTest.names(BeaconServiceHandler.events()).contains("bluetoothOff"));
    }

    @Test
    public void locationFixAsksForNearbyVenues() throws Exception {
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
}
