package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analyzes events around the scanning of Bluetooth devices to see if the number of MAC addresses scanned is in the crash zone.
 * On recovery, runs Bluetooth discovery for a while and then cancels it, and reports to its callback when
 * the recovery is complete or if discovery could not be started
 */
@TargetApi(18)
class BluetoothCrashResolver {
    /**
     * Logging tag; also the prefix used for every log line from this class.
     */
    private static final String TAG = "BluetoothCrashResolver";
    private static final String DISTINCT_BLUETOOTH_ADDRESSES_FILE = "CrashResolver.txt";

    /**
     * Used to broadcast to a listener what this class has done
     */
    public interface Callbacks {
        /**
         * Broadcasted when this class has determined that a Bluetooth crash is imminent and recommends taking further
         * recovery measures
         */
        void recoveryNeeded();
        /**
         * Broadcasted after recovery measures were taken by this class
         */
        void recoveryComplete();
        /**
         * Broadcasted when this class has noticed that the Bluetooth stack has repeatedly crashed so badly that we
         * may be in an unrecoverable state.
         */
        void unrecoverableStateDetected();
    }

    /**
     * Shape of the JSON state file. The field name becomes the JSON key, so renaming it stops
     * existing files from loading.
     */
    private static class BluetoothCrashResolverState {
        public Set<String> distinctBluetoothAddresses;
    }

    /**
     * Callback class to notify code that called start() when recovery is needed or completed
     */
    private Callbacks mCallbacks;

    /**
     * Application context used to register the receiver and reach system services
     */
    private Context mContext = null;
    /**
     * Bluetooth MAC addresses seen since the last successful recovery
     */
    private Set<String> mDistinctBluetoothAddresses;
    /**
     * Set to true once we have reported a crash, so that we don't report it again until recovery starts
     */
    private boolean mCrashReported;
    /**
     * Set to true when a recovery attempt is in progress - used to prevent duplicate recovery attempts
     */
    private boolean mRecoveryInProgress;
    /**
     * Forces the recovery to complete if the discovery cancellation event doesn't arrive in time
     */
    private ScheduledFuture<?> mCancelTimeoutFuture;
    /**
     * Reads and writes the state file
     */
    private DiskManager mDiskManager;
    /**
     * Set to true when our state in memory does not match state on disk
     */
    private boolean mStateHasChanged;
    /**
     * System time when we last wrote our state to disk
     */
    private long mLastStateSaveTime;
    /**
     * System time when the last Bluetooth off event was detected
     */
    private long mLastBluetoothOffTime = 0;
    /**
     * System time when the last Bluetooth turning on event was detected
     */
    private long mLastBluetoothTurningOnTime = 0;
    /**
     * Used to track the times of previous crashes
     */
    private Queue<Long> mPreviousCrashNanoTimes;

    /**
     * The collections are created before loadState() so that a missing or unreadable file still
     * leaves an empty, usable set.
     */
    public BluetoothCrashResolver(Context context) {
        mContext = context.getApplicationContext();
        mDiskManager = new DiskManager();
        mDistinctBluetoothAddresses = new HashSet<String>();
        mPreviousCrashNanoTimes = new ArrayDeque<Long>();
        loadState();
    }

    /**
     * No-op unless a recovery is running. The discovery-finished event and the timeout may both
     * fire, and only the first reports recoveryComplete. On success the address set is cleared and
     * saved at once, bypassing the save throttle. On failure the addresses are kept, so the next
     * scan past the threshold can trigger again. Requires start() to have set mCallbacks.
     */
    private void completeRecovery(boolean success) {
        if (!mRecoveryInProgress) {
            return;
        }
        if (success) {
            mDistinctBluetoothAddresses.clear();
            mStateHasChanged = true;
            saveState();
        }

        mRecoveryInProgress = false;
        mCallbacks.recoveryComplete();
    }

    /**
     * Called when a crash has been detected or is believed to be imminent
     * @Pre this should be called on the Service thread
     */

    private void crashDetectedOrImminent() {
        // mCrashReported is cleared only by startRecovery(), so at most one report is made per
        // recovery cycle.
        if (mCrashReported) {
            return;
        }
        if (mRecoveryInProgress) {
            return;
        }
        long timeNano = System.nanoTime();

        // First flush out previous crashes older than our detection window
        while (mPreviousCrashNanoTimes.peek() != null && (timeNano - mPreviousCrashNanoTimes.peek())
                >= ConfigManager.getInstance().unrecoverableStateWindowSeconds * 1000000000L) {
            mPreviousCrashNanoTimes.remove();
        }
        // The current crash is added before counting, so the reported count includes it.
        mPreviousCrashNanoTimes.add(timeNano);
        DebugLog.i(TAG, "Bluetooth has crashed " + mPreviousCrashNanoTimes.size()+
                " times in the last " + ConfigManager.getInstance().unrecoverableStateWindowSeconds + " seconds");

        // Fired in addition to recoveryNeeded, and before it.
        if (mPreviousCrashNanoTimes.size() >= ConfigManager.getInstance().unrecoverableStateCrashCount) {
            mCallbacks.unrecoverableStateDetected();
        }
        mCrashReported = true;
        mCallbacks.recoveryNeeded();
    }

    /**
     * Leaves headroom for the addresses a recovery discovery is expected to add. For example, a
     * maxMacCount of 2000 with a postDiscoveryEstimatedMacCount of 500 triggers recovery above
     * 1500 distinct addresses.
     */
    private int getCrashRiskDeviceCount() {
        return (ConfigManager.getInstance().maxMacCount-ConfigManager.getInstance().postDiscoveryEstimatedMacCount);
    }

    /**
     * Any read or parse failure leaves the current (empty) set in place. A file whose address
     * field is null is also ignored.
     */
    private void loadState() {
        try {
            BluetoothCrashResolverState bluetoothCrashResolverState = Json.deserialize(
                    BluetoothCrashResolverState.class,
                    new JSONObject(mDiskManager.readFile(
                            mDiskManager.getApplicationFile(DISTINCT_BLUETOOTH_ADDRESSES_FILE))));
            if (bluetoothCrashResolverState.distinctBluetoothAddresses != null) {
                mDistinctBluetoothAddresses = bluetoothCrashResolverState.distinctBluetoothAddresses;
            }
        } catch (IOException e) {
            DebugLog.w(TAG, "BluetoothCrashResolver file does not exist or is corrupted - will not load MAC addresses from disk");
        } catch (SerializationException e) {
            DebugLog.w(TAG, "BluetoothCrashResolver file does not exist or is corrupted - will not load MAC addresses from disk");
        } catch (JSONException e) {
            DebugLog.w(TAG, "BluetoothCrashResolver file does not exist or is corrupted - will not load MAC addresses from disk");
        }
        DebugLog.w(TAG, "Initialized BluetoothCrashResolver with "+mDistinctBluetoothAddresses.size()+" existing MAC addresses");
    }

    private void saveState() {
        try {
            // The flag is cleared before writing, so a failed write is not attempted again until
            // the set changes again.
            mStateHasChanged = false;
            BluetoothCrashResolverState bluetoothCrashResolverState = new BluetoothCrashResolverState();
            // The live set is stored in the wrapper and serialized from there.
            bluetoothCrashResolverState.distinctBluetoothAddresses = mDistinctBluetoothAddresses;
            mDiskManager.writeFile(mDiskManager.getApplicationFile(DISTINCT_BLUETOOTH_ADDRESSES_FILE), Json.serialize(bluetoothCrashResolverState).toString());
            // Updated only after a successful write. It is wall-clock time, matching
            // saveStateIfNeeded().
            mLastStateSaveTime = new Date().getTime();
        } catch (SerializationException e) {
            DebugLog.e(TAG, "Error writing BluetoothCrashResolver state to disk", e);
        } catch (IOException e) {
            DebugLog.e(TAG, "Error writing BluetoothCrashResolver state to disk", e);
        }
    }

    /**
     * Throttles writes to at most one per minTimeBetweenSaveStatesMilliseconds. Changes made
     * inside that window stay pending until a later scan calls this. mLastStateSaveTime starts at
     * 0, so the first pending change is written immediately.
     */
    private void saveStateIfNeeded() {
        if (!mStateHasChanged) {
            return;
        }
        long timeSinceLastSave = (new Date().getTime())-mLastStateSaveTime;
        if (timeSinceLastSave > ConfigManager.getInstance().minTimeBetweenSaveStatesMilliseconds) {
            saveState();
        }
    }

    /**
     * Called from the Bluetooth scanning method to notify a scan result was found
     * @param device the scanned device
     * @Pre this should be called on the Service thread
     */
    @TargetApi(18)
    public void notifyScannedDevice(BluetoothDevice device) {
        // Set.add returns false for an address already seen, so repeat sightings do not mark the
        // state as changed.
        if (mDistinctBluetoothAddresses.add(device.getAddress())) {
            mStateHasChanged = true;
            DebugLog.i(TAG, "Distinct Bluetooth devices seen: "+mDistinctBluetoothAddresses.size());
        }
        // The comparison is strictly greater than. Once a crash is reported,
        // crashDetectedOrImminent() ignores repeats, so scans beyond the threshold do not
        // re-report.
        if (mDistinctBluetoothAddresses.size() > getCrashRiskDeviceCount() && !mRecoveryInProgress) {
            DebugLog.e(TAG, "Large number of Bluetooth devices detected, recovery needed: "+mDistinctBluetoothAddresses.size());
            crashDetectedOrImminent();
        }
        // Called on every scan so that throttled saves are carried along with scan traffic.
        saveStateIfNeeded();
    }

    /**
     * Start listening for Bluetooth events.  Should be called on the Service thread.
     * @param callbacks receives recovery notifications
     */
    public void start(Callbacks callbacks) {
        // Must be set before any broadcast arrives, because the receiver's crash path invokes
        // these callbacks.
        mCallbacks = callbacks;
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the application context taken in the constructor.
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Attempts to stop the Bluetooth scan.  Regardless of whether the call succeeds, the callback will be called
     * to notify the caller.
     */
    public void startRecovery() {
        // Cleared before the in-progress check so that a later crash can be reported again even
        // when this call is rejected.
        mCrashReported = false;

        if (mRecoveryInProgress) {
            DebugLog.e(TAG, "startRecovery() called while recovery was already in progress");
            return;
        }

        // Set before anything can abandon the recovery, so each completeRecovery(false) below
        // resets the flag and reports recoveryComplete.
        mRecoveryInProgress = true;

        // The Bluetooth service may be unavailable
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            DebugLog.e(TAG, "bluetoothManager is null, abandoning recovery");
            completeRecovery(false);
            return;
        }
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();

        DebugLog.w(TAG, "Recovery attempt started");

        // Start discovery if it is not already running
        boolean discoveryRunning = adapter.isDiscovering();
        if (!discoveryRunning) {
            discoveryRunning = adapter.startDiscovery();
        }

        // If discovery can't start, there is nothing to cancel, so abandon the recovery
        if (!discoveryRunning) {
            DebugLog.w(TAG, "Can't start discovery.  Is Bluetooth turned on?  Abandoning recovery");
            completeRecovery(false);
            return;
        }

        // Let the discovery run for a while, then cancel it
        Runnable letDiscoveryRun = new Runnable() {
            @Override
            public void run() {
                if (!adapter.isDiscovering()) {
                    DebugLog.w(TAG, "Discovery cancelled already");
                    completeRecovery(true);
                }
                else {
                    DebugLog.i(TAG, "Cancelling discovery");
                    adapter.cancelDiscovery();

                    // Schedule a recovery complete if we do not finish in a reasonable amount of time
                    Runnable completeRecoveryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Skips the forced completion if the finished event already completed
                            // the recovery.
                            if (mRecoveryInProgress) {
                                DebugLog.e(TAG, "Did not receive discovery cancellation event in time, forcing recovery complete");
                                completeRecovery(true);
                            }
                        }
                    };
                    // Kept so that the receiver can cancel the fallback when the finished event
                    // arrives first.
                    mCancelTimeoutFuture = XoneService.runOnServiceThread(completeRecoveryRunnable,
                            ConfigManager.getInstance().timeToWaitForDiscoveryCancelMilliseconds, TimeUnit.MILLISECONDS);

                    // Recovery will complete when you receive an Intent from the system notifying us that
                    // Bluetooth discovery has finished
                }
            }
        };
        XoneService.runOnServiceThread(letDiscoveryRun, ConfigManager.getInstance().timeToLetDiscoveryRunMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Completes the recovery when discovery finishes and detects Bluetooth turning back on suspiciously soon after being turned off
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // may be called on a random thread. Make sure we process it on our service thread
            XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    // Discovery-finished events outside a recovery are ignored.
                    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                        if (mRecoveryInProgress) {
                            DebugLog.d(TAG, "Bluetooth discovery finished");

                            //Cancel the future that will complete the recovery operation
                            if (mCancelTimeoutFuture != null) {
                                // cancel(false) does not interrupt a fallback that is already
                                // running. The guard in completeRecovery covers that race.
                                mCancelTimeoutFuture.cancel(false);
                            }
                            completeRecovery(true);
                        }
                    }
                    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                        if (mRecoveryInProgress) {
                            DebugLog.d(TAG, "Bluetooth discovery started");
                        }
                    }
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // A missing state extra yields ERROR, which matches no case.
                        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                // do nothing
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                mLastBluetoothOffTime = System.currentTimeMillis();
                                break;
                            case BluetoothAdapter.STATE_ON:
                                // Check the time between Bluetooth getting turned off and turning on again
                                long timeSinceOff = mLastBluetoothTurningOnTime - mLastBluetoothOffTime;
                                if (timeSinceOff < ConfigManager.getInstance().suspiciouslyShortBluetoothOffIntervalMilliseconds) {
                                    crashDetectedOrImminent();
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                // Set the turning on ts
                                mLastBluetoothTurningOnTime = new Date().getTime();
                                break;
                        }
                    }
                }
            });
        }
    };
}
