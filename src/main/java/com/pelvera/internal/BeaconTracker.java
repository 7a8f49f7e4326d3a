/*
 * Tracks which BLE beacons are in range. start builds the maps, registers a battery receiver and
 * picks a scan cycler by API level. Each scan result either refreshes a known beacon's last-seen
 * time and telemetry or reports a new entry to the Listener. After each scan cycle, beacons unseen
 * for longer than the configured exit threshold are reported as exited. Cycling runs only while
 * both Bluetooth and the config's per-device switch are on, and every path that stops it reports
 * all tracked beacons as exited.
 */
package com.pelvera.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconTracker implements
        BeaconTrackingState,
        BluetoothStateMonitor.Listener,
        ConfigManager.ConfigListener {
    private static final String TAG = "BeaconTracker";

    /**
     * Starts at 100 and unplugged until the first battery broadcast arrives. The scan cycler reads
     * both values through getPower and getPluggedIn, because it is given this tracker as its
     * BeaconTrackingState.
     */
    private int mDeviceBatteryLevel; // As a percentage from 0 to 100
    private boolean mDevicePluggedIn;
    private BroadcastReceiver mPowerStatusReceiver;

    private Context mContext;
    private BleScanCycler mBleScanCycler;

    /**
     * Both maps are created in start and are keyed by the same beacons. enterBeacon and exitBeacon
     * add and remove a beacon in both together.
     */
    private Map<Beacon, BeaconTelemetry> mBeaconToTelemetry;
    private Map<Beacon, BeaconStatus> mBeaconToStatus;

    /**
     * mEnabled is true from the end of start until stop. mDeviceEnabled mirrors the config's
     * per-device switch, and mBluetoothEnabled mirrors the adapter state.
     */
    private boolean mEnabled;
    private boolean mDeviceEnabled;
    private boolean mBluetoothEnabled;

    private Listener mListener;

    public BeaconTracker(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        mDeviceBatteryLevel = 100;
        mDevicePluggedIn = false;
    }

    public interface Listener {
        void enteredBeacon(Beacon beacon, BeaconTelemetry telemetry);
        void exitedBeacon(Beacon beacon, BeaconTelemetry telemetry);
    }

    /**
     * Entered and last-seen times start equal, so the seconds inside start at 0. The listener gets
     * the telemetry object held in the map, which later scans update in place.
     */
    private void enterBeacon(Beacon beacon, BeaconTelemetry telemetry) {
        BeaconStatus status = new BeaconStatus(System.nanoTime());
        mBeaconToStatus.put(beacon, status);
        mBeaconToTelemetry.put(beacon, telemetry);
        if (mListener != null)
            mListener.enteredBeacon(beacon, mBeaconToTelemetry.get(beacon));
    }

    /**
     * The listener is told before removal, so it still receives the beacon's merged telemetry.
     */
    private void exitBeacon(Beacon beacon) {
        if (mListener != null)
            mListener.exitedBeacon(beacon, mBeaconToTelemetry.get(beacon));
        mBeaconToTelemetry.remove(beacon);
        mBeaconToStatus.remove(beacon);
    }

    private BroadcastReceiver getPowerStatusReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Battery level as a percentage
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level != -1) {
                    // Converts to a percentage: level 150 with scale 200 gives 75. A missing level
                    // keeps the previous value.
                    mDeviceBatteryLevel = level * 100 / scale;
                }

                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // EXTRA_PLUGGED is 0 on battery. A missing extra yields -1, which counts as
                // plugged in.
                mDevicePluggedIn = plugged != 0;
            }
        };
    }

    private BleScanCycler getScanCycler(UUID serviceUuid) {
        BleScanCycler.Callbacks callbacks = new BleScanCycler.Callbacks() {
            @Override
            public void scanResultReceived(Beacon beacon, BeaconTelemetry telemetry) {
                // Results arriving while mEnabled is false, during start before it is set or after
                // stop, are dropped.
                if (!mEnabled)
                    return;
                if (mBeaconToStatus.containsKey(beacon)) {
                    mBeaconToStatus.get(beacon).setLastSeenTimeNanos(System.nanoTime());
                    mBeaconToTelemetry.get(beacon).update(telemetry);
                } else {
                    enterBeacon(beacon, telemetry);
                }
            }

            @Override
            public void scanCycleCompleted() {
                if (mEnabled)
                    reportExitedBeacons();
            }

            @Override
            public void unrecoverableStateDetected() {
                DebugLog.e(TAG, "Bluetooth crashing excessively, disabling beacon tracking");
                new TrackedEvent("excessiveBluetoothCrashing").record();
                // stop also removes the listeners, stops cycling and reports every beacon still
                // inside as exited.
                stop();
            }
        };

        // Both cyclers receive this tracker as their BeaconTrackingState, along with the callbacks
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopBleScanCycler(mContext, serviceUuid, this, callbacks);
        } else {
            return new KitKatBleScanCycler(mContext, serviceUuid, this, callbacks);
        }
    }

    private void reportExitedBeacons() {
        List<Beacon> exitedBeacons = new ArrayList<>();
        for (Map.Entry<Beacon, BeaconStatus> entry : mBeaconToStatus.entrySet()) {
            BeaconStatus status = entry.getValue();
            // With a 10 second threshold (10_000_000_000 ns), a beacon last seen 12 s ago exits
            // and one seen 8 s ago stays. Exits are applied after the loop because exitBeacon
            // removes entries from the map being iterated.
            if (System.nanoTime() - status.getLastSeenTimeNanos() >
                    ConfigManager.getInstance().beaconExitThresholdSeconds * 1000000000L) {
                exitedBeacons.add(entry.getKey());
            }
        }

        for (Beacon beacon : exitedBeacons) {
            exitBeacon(beacon);
        }
    }

    private void startCycling() {
        mBleScanCycler.startCycling();
    }

    private void stopCycling() {
        mBleScanCycler.stopCycling();
        // The keys are copied because exitBeacon removes each one from mBeaconToStatus during the
        // loop.
        List<Beacon> beaconsInside = new ArrayList<>(mBeaconToStatus.keySet());
        for (Beacon beacon : beaconsInside) {
            exitBeacon(beacon);
        }
    }

    @Override
    public void bluetoothTurnedOff() {
        DebugLog.w(TAG, "BT turned off, stopping cycling");
        // Cycling only runs when the device is enabled, so otherwise there is nothing to stop.
        if (mDeviceEnabled) {
            stopCycling();
        }
        mBluetoothEnabled = false;
    }

    @Override
    public void bluetoothTurnedOn() {
        DebugLog.w(TAG, "BT turned on, starting cycling");
        mBluetoothEnabled = true;
        if (mDeviceEnabled) {
            startCycling();
        }
    }

    @Override
    public Map<Beacon, BeaconStatus> getBeaconsInside() {
        return mBeaconToStatus;
    }

    public boolean getDeviceEnabled() {
        // Enabled unless the config's bluetoothEnabled value equals XoneService.DEVICE_DISABLED.
        // The equals call needs bluetoothEnabled to be non-null.
        return !ConfigManager.getInstance().bluetoothEnabled.equals(XoneService.DEVICE_DISABLED);
    }

    @Override
    public boolean getPluggedIn() {
        return mDevicePluggedIn;
    }

    @Override
    public int getPower() {
        return mDeviceBatteryLevel;
    }

    @Override
    public void onChange(ConfigManager newConfig, ConfigManager oldConfig) {
        boolean newDeviceEnabled = getDeviceEnabled();
        // A tracker stopped by another listener of the same change is still called once.
        if (mEnabled && newDeviceEnabled != mDeviceEnabled) {
            Log.w(TAG, "Xone Bluetooth device specific enabled has changed: " + newDeviceEnabled);
            mDeviceEnabled = newDeviceEnabled;
            String deviceBleUpdatedEvent = mDeviceEnabled ? "deviceBleEnable" :
                    "deviceBleDisable";
            new TrackedEvent(deviceBleUpdatedEvent).record();

            // While Bluetooth is off, cycling is left alone; bluetoothTurnedOn starts it later if
            // the device is enabled.
            if (mDeviceEnabled && mBluetoothEnabled)
                startCycling();
            else if (!mDeviceEnabled && mBluetoothEnabled)
                stopCycling();
        }
    }

    public void start(UUID serviceUuid) {
        // Fresh maps on each start discard anything from an earlier run.
        mBeaconToStatus = new HashMap<>();
        mBeaconToTelemetry = new HashMap<>();

        mPowerStatusReceiver = getPowerStatusReceiver();
        mContext.registerReceiver(mPowerStatusReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mBleScanCycler = getScanCycler(serviceUuid);

        mBluetoothEnabled = BluetoothStateMonitor.getInstance().isBluetoothOn();
        mDeviceEnabled = getDeviceEnabled();
        if (!mDeviceEnabled) {
            Log.w(TAG, "Xone BLE disabled for device");
            new TrackedEvent("deviceBleDisable").record();
        }
        ConfigManager.getInstance().addListener(this);

        BluetoothStateMonitor.getInstance().addListener(this);

        if (mBluetoothEnabled && mDeviceEnabled) {
            startCycling();
        }

        // This is set last, so results delivered while startCycling runs are ignored until start
        // completes.
        mEnabled = true;
    }

    public void stop() {
        // The guard makes repeated stop calls no-ops. stopCycling must run before the cycler is
        // cleared, since it uses the cycler and reports the remaining beacons as exited.
        if (mEnabled) {
            BluetoothStateMonitor.getInstance().removeListener(this);
            ConfigManager.getInstance().removeListener(this);
            stopCycling();
            mBleScanCycler = null;
            mContext.unregisterReceiver(mPowerStatusReceiver);
            mPowerStatusReceiver = null;
            mBeaconToStatus = null;
            mEnabled = false;
        }
    }
}
