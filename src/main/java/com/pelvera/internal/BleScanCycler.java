/*
 * Runs timed BLE scan windows separated by idle gaps. Subclasses do the radio work through
 * startScanning and stopScanning and set the timing through the two duration hooks. Each scan
 * record is fed through BlePacketParser. startCycling and stopCycling toggle mCyclingEnabled and
 * register or unregister with the lifecycle manager and the service's intent handling. Every later
 * state change comes from scheduleStateCheck invoking timerCallback. processScanResult pairs
 * identity and telemetry packets by device MAC address.
 */
package com.pelvera.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Drives a repeating scan state machine: NONE -> WAITING_FOR_NEXT_CYCLE -> SCANNING ->
 * WAITING_FOR_NEXT_CYCLE and so on. It detours through RECOVERING when the crash resolver asks for
 * it. Every transition happens in timerCallback, fired by an alarm in the background while cycling
 * or by a service-thread task otherwise.
 */
abstract class BleScanCycler implements ActivityLifecycleManager.Listener, IntentHandler {
    private static final String TAG = "BleScanCycler";

    private enum ScanCycleState {
        NONE, WAITING_FOR_NEXT_CYCLE, SCANNING, RECOVERING
    }

    private static final class Intents {
        public static final String WAKEUP_IDENTIFIER = "wakeup";
    }

    public interface Callbacks {
        void scanCycleCompleted();
        void scanResultReceived(Beacon beacon, BeaconTelemetry telemetry);
        void unrecoverableStateDetected();
    }

    protected Context mContext;
    private BlePacketParser mBlePacketParser;
    protected BeaconTrackingState mBeaconTrackingState;
    protected Callbacks mCallbacks;
    /**
     * Maps a MAC address to the last beacon identity decoded from that device, so later
     * telemetry-only packets can be attributed to it. This class only ever adds entries.
     */
    private Map<String, Beacon> mMACAddressToBeacon;
    /**
     * Holds telemetry seen from a device before any identity packet from it. The entry is removed
     * and reported together with the first identity packet from the same address.
     */
    private Map<String, BeaconTelemetry> mMACAddressToOrphanTelemetry;

    /**
     * The pending service-thread check. It is cancelled whenever a new check is scheduled, so at
     * most one stays outstanding.
     */
    private ScheduledFuture<?> mTimerCallbackFuture;
    private PendingIntent mWakeUpOperation;

    private boolean mCyclingEnabled;

    private ScanCycleState mState;
    /**
     * System.nanoTime deadline for the current scan window. nanoTime is monotonic, so wall-clock
     * changes do not shift the deadline.
     */
    private long mScanEndTimeNanos;
    /**
     * Set and cleared only by the crash resolver callbacks. timerCallback reads it to enter or
     * leave RECOVERING.
     */
    private boolean mRecoveryNeeded;

    private BluetoothCrashResolver mBluetoothCrashResolver;
    private boolean mCrashResolvingEnabled;

    public BleScanCycler(Context context, UUID proximityUUID, BeaconTrackingState beaconTrackingState, Callbacks callbacks) {
        mContext = context;
        mBlePacketParser = new BlePacketParser(proximityUUID);
        mBeaconTrackingState = beaconTrackingState;
        mCallbacks = callbacks;
        mMACAddressToBeacon = new HashMap<>();
        mMACAddressToOrphanTelemetry = new HashMap<>();
        mState = ScanCycleState.NONE;
    }

    private void finishScanCycle() {
        mCallbacks.scanCycleCompleted();
    }

    /**
     * Milliseconds left until mScanEndTimeNanos, floored at zero and capped at 2000 when
     * subdividing. For example, 5.5 s left gives 5500, reduced to 2000, so a 10 s window is
     * rechecked about every 2 s.
     */
    private int getScanWaitingTimeMillseconds() {
        int millis = (int) (Math.max(mScanEndTimeNanos - System.nanoTime(), 0) / (1000 * 1000));
        if (shouldSubdivideScanCycle()) {
            millis = Math.min(2000, millis);
        }
        return millis;
    }

    /**
     * Built once and reused, so every alarm carries the same PendingIntent. AlarmManager.set then
     * replaces any earlier alarm for it instead of adding another.
     */
    private PendingIntent getWakeUpOperation() {
        if (mWakeUpOperation == null) {
            Intent wakeupIntent = new Intent();
            wakeupIntent.setClassName(mContext, XoneService.class.getName());
            wakeupIntent.putExtra(Intents.WAKEUP_IDENTIFIER, true);
            mWakeUpOperation =  PendingIntent.getService(mContext, 0, wakeupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mWakeUpOperation;
    }

    private void notifyServiceOfStart() {
        XoneService.getInstance().bluetoothScanStarting();
    }

    private void notifyServiceOfStop() {
        XoneService.getInstance().bluetoothScanStopping();
    }

    private void scheduleStateCheck(int delayMillis) {
        // cancel(false) stops a pending run but does not interrupt one already in progress.
        if (mTimerCallbackFuture != null) {
            mTimerCallbackFuture.cancel(false);
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The choice between alarm and service-thread timer is made at scheduling time. That is
        // why the lifecycle callbacks reschedule. Once cycling is disabled the wake-up intent
        // handler is unregistered, so the remaining checks run on the service thread.
        if (mCyclingEnabled && XoneService.getInstance().isBackground()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, getWakeUpOperation());
        } else {
            // Push the wakeup alarm out indefinitely, replacing any pending one
            alarmManager.set(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, getWakeUpOperation());

            // Schedule the timer callback on the service thread instead
            mTimerCallbackFuture = XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    timerCallback();
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Branches that end in NONE or RECOVERING schedule nothing. The machine then waits for
     * startCycling or a resolver callback to call scheduleStateCheck again.
     */
    private void timerCallback() {
        switch (mState) {
            case NONE:
                // There is no break after this case. When cycling is enabled, the same call goes
                // on to start the first scan window at once, and the later scheduleStateCheck
                // replaces the zero-delay check scheduled here.
                if (mCyclingEnabled) {
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    scheduleStateCheck(0);
                    DebugLog.i(TAG, "Cycling Enabled");
                }

            case WAITING_FOR_NEXT_CYCLE:   // If we have continued on from NONE we now say that we are waiting for next cycle
                if (mRecoveryNeeded) {
                    DebugLog.i(TAG, "Recovery starting");
                    mBluetoothCrashResolver.startRecovery();
                    mState = ScanCycleState.RECOVERING;
                } else if (mCyclingEnabled) {
                    startScanning();
                    notifyServiceOfStart();
                    mState = ScanCycleState.SCANNING;
                    // Multiplying by a long keeps the nanosecond product from overflowing int; a
                    // 10000 ms duration becomes 10,000,000,000 ns.
                    mScanEndTimeNanos = System.nanoTime() + (getScanDurationMilliseconds() * (1000 * 1000L));
                    scheduleStateCheck(getScanWaitingTimeMillseconds());
                    DebugLog.d(TAG, "Starting cycle");
                } else {
                    mState = ScanCycleState.NONE;
                    DebugLog.i(TAG, "Cycling disabled");
                }
                break;
            case SCANNING:
                // Recovery first stops the running scan and reports the partial cycle, then hands
                // the radio to the resolver.
                if (mRecoveryNeeded) {
                    stopScanning();
                    notifyServiceOfStop();
                    finishScanCycle();
                    DebugLog.i(TAG, "Recovery starting");
                    mBluetoothCrashResolver.startRecovery();
                    mState = ScanCycleState.RECOVERING;
                } else if (mCyclingEnabled) {
                    if (System.nanoTime() < mScanEndTimeNanos) {
                        // Subdividing restarts the scan within the same window and reports a cycle
                        // completion each time. The service is not told of a stop, so for the
                        // service it stays one continuous scan.
                        if (shouldSubdivideScanCycle()) {
                            stopScanning();
                            finishScanCycle();
                            startScanning();
                        }
                        scheduleStateCheck(getScanWaitingTimeMillseconds());
                        DebugLog.d(TAG, "Scan end time not reached, will continue scanning");
                    } else {
                        stopScanning();
                        notifyServiceOfStop();
                        finishScanCycle();
                        mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                        // The idle gap between windows is applied only here; the next check starts
                        // a new window.
                        scheduleStateCheck(getBetweenScanDurationMilliseconds());
                        DebugLog.d(TAG, "Ending cycle");
                    }
                } else {
                    stopScanning();
                    notifyServiceOfStop();
                    finishScanCycle();
                    mState = ScanCycleState.NONE;
                    DebugLog.i(TAG, "Cycling disabled");
                }
                break;
            case RECOVERING:
                // While recovery is still needed, no check is scheduled; recoveryComplete clears
                // the flag and schedules one.
                if (!mRecoveryNeeded) {
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    scheduleStateCheck(0);
                    DebugLog.i(TAG, "Recovery complete");
                }
                break;
        }
    }

    @Override
    public void didEnterBackground() {
        DebugLog.w(TAG, "Entered background, reset cycling");
        // Rescheduling at zero delay moves the pending check onto the timer that suits the new app
        // state, at the cost of running timerCallback early.
        scheduleStateCheck(0);
    }

    @Override
    public void didEnterForeground() {
        DebugLog.w(TAG, "Entered foreground, reset cycling");
        scheduleStateCheck(0);
    }

    /**
     * Must be called before startCycling, which is where the resolver gets created.
     */
    protected void enableCrashResolving() {
        mCrashResolvingEnabled = true;
    }

    protected abstract int getBetweenScanDurationMilliseconds();

    protected abstract int getScanDurationMilliseconds();

    @Override
    public void handleIntent(Intent intent) {
        // Other intents reaching this handler are ignored; only the wake-up alarm advances the
        // state machine.
        if (intent.getBooleanExtra(Intents.WAKEUP_IDENTIFIER, false)) {
            timerCallback();
        }
    }

    /**
     * Logs an error instead of forwarding when crash resolving is enabled but startCycling has not
     * yet created the resolver.
     */
    protected void notifyCrashResolverOfDevice(BluetoothDevice device) {
        if (mCrashResolvingEnabled) {
            if (mBluetoothCrashResolver != null) {
                mBluetoothCrashResolver.notifyScannedDevice(device);
            } else {
                DebugLog.e(TAG, "Crash reporting enabled but resolver is null");
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Ignored
    }

    @Override
    public void onPause(Activity activity) {
        // Ignored
    }

    /**
     * Records that arrive while cycling is disabled are dropped. Identity packets are reported at
     * once, together with any orphan telemetry for that address. Telemetry-only packets are
     * reported against the last known identity, or else parked as orphans until an identity
     * arrives.
     */
    protected void processScanResult(BluetoothDevice device, byte[] scanRecord) {
        if (mCyclingEnabled) {
            Pair<Beacon, BeaconTelemetry> result = mBlePacketParser.parseBlePacket(scanRecord);
            if (result != null && (result.first != null || result.second != null)) {
                Beacon beacon = result.first;
                BeaconTelemetry telemetry = result.second;
                String deviceMACAddress = device.getAddress();

                if (beacon != null) {
                    mMACAddressToBeacon.put(deviceMACAddress, beacon);
                    BeaconTelemetry telemetryToReport = telemetry;
                    if (mMACAddressToOrphanTelemetry.containsKey(deviceMACAddress)) {
                        BeaconTelemetry orphanedTelemetry = mMACAddressToOrphanTelemetry.get(deviceMACAddress);
                        mMACAddressToOrphanTelemetry.remove(deviceMACAddress);

                        // If the packet carried telemetry, the result of the orphan's update with
                        // it is reported; otherwise the orphan alone is reported.
                        telemetryToReport = telemetry != null ? orphanedTelemetry.update(telemetry) : orphanedTelemetry;
                    }
                    mCallbacks.scanResultReceived(beacon, telemetryToReport);
                } else {
                    boolean reportedTelemetry = false;
                    if (mMACAddressToBeacon.containsKey(deviceMACAddress)) {
                        Beacon existingBeacon = mMACAddressToBeacon.get(deviceMACAddress);
                        mCallbacks.scanResultReceived(existingBeacon, telemetry);
                        reportedTelemetry = true;
                    }

                    if (!reportedTelemetry) {
                        if (mMACAddressToOrphanTelemetry.containsKey(deviceMACAddress)) {
                            BeaconTelemetry existingTelemetery = mMACAddressToOrphanTelemetry.get(deviceMACAddress);
                            existingTelemetery.update(telemetry);
                        } else {
                            mMACAddressToOrphanTelemetry.put(deviceMACAddress, telemetry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclasses can return false to keep one uninterrupted scan per window. The 2000 ms cap in
     * getScanWaitingTimeMillseconds then no longer applies.
     */
    protected boolean shouldSubdivideScanCycle() {
        return true;
    }

    public void startCycling() {
        // The resolver is created once and kept across stop and start. Its callbacks set or clear
        // the recovery flag and force an immediate state check.
        if (mCrashResolvingEnabled && mBluetoothCrashResolver == null) {
            mBluetoothCrashResolver = new BluetoothCrashResolver(mContext);
            mBluetoothCrashResolver.start(new BluetoothCrashResolver.Callbacks() {
                @Override
                public void recoveryComplete() {
                    DebugLog.w(TAG, "CrashResolver has finished recovering");
                    mRecoveryNeeded = false;
                    scheduleStateCheck(0);
                }

                @Override
                public void recoveryNeeded() {
                    DebugLog.w(TAG, "CrashResolver has reported an imminent or detected crash");
                    mRecoveryNeeded = true;
                    scheduleStateCheck(0);
                }

                @Override
                public void unrecoverableStateDetected() {
                    mCallbacks.unrecoverableStateDetected();
                }
            });
        }

        // A second start only logs, so the listener and the intent handler are registered once.
        if (mCyclingEnabled) {
            DebugLog.e(TAG, "Called startCycling on an already cycling BleScanCycler");
        } else {
            mCyclingEnabled = true;
            ActivityLifecycleManager.getInstance().addListener(this);
            XoneService.getInstance().registerIntentHandler(this);

            scheduleStateCheck(0);
        }
    }

    protected abstract void startScanning();

    public void stopCycling() {
        if (mCyclingEnabled) {
            mCyclingEnabled = false;
            ActivityLifecycleManager.getInstance().removeListener(this);
            XoneService.getInstance().unregisterIntentHandler(this);
            // The immediate check stops any running scan and, unless recovery is pending, moves
            // the machine to NONE. Because cycling is now disabled, this check and any later ones
            // run on the service thread.
            scheduleStateCheck(0);
        } else {
            DebugLog.e(TAG, "Called stopCycling on an already stopped BleScanCycler");
        }
    }

    protected abstract void stopScanning();
}
