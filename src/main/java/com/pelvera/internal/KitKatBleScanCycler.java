/*
 * Runs Bluetooth Low Energy scans through the adapter's startLeScan and stopLeScan calls, with the
 * scan cycle itself driven by the base class through the overridden start, stop and duration
 * methods. Each result with a scan record is posted to the service thread, where the device goes
 * to the crash resolver and then to result processing. The pause between scans depends on power
 * and foreground state.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelvera.internal.utilities.DebugLog;

import java.util.UUID;

/**
 * Cycles Bluetooth Low Energy scanning.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatBleScanCycler extends com.pelvera.internal.BleScanCycler {
	private final static String TAG = "KitKatBleScanCycler";

    private BluetoothAdapter mBluetoothAdapter;

    private boolean mScanning = false;

    //API 18 added a callback for notifying of new scan results.
    private LeScanCallback mScanCallback;

    public KitKatBleScanCycler(Context context,
                               UUID scanUuid,
                               BeaconTrackingState trackingState,
                               Callbacks callbacks) {
        super(context, scanUuid, trackingState, callbacks);
        enableCrashResolving();
        mScanCallback = new LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
                // Results without a scan record are dropped before any thread hop.
                if (scanRecord != null) {
                    // Processing leaves the Bluetooth callback thread, and the crash resolver sees
                    // each device before its result is processed.
                    XoneService.runOnServiceThread(new Runnable() {
						@Override
                        public void run() {
                            notifyCrashResolverOfDevice(device);
                            processScanResult(device, scanRecord);
                        }
                    });
                }
            }
        };
    }

    /**
     * Fetches the adapter once and caches it; when no BluetoothManager is available nothing is
     * cached, so the next call tries again.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                DebugLog.e(TAG, "bluetoothManager is null");
                return null;
            }
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter;
    }

    @Override
    protected int getBetweenScanDurationMilliseconds() {
    	// Unplugged and in background gives a 30000 ms pause; any other case gives 2000 ms.
    	if(!mBeaconTrackingState.getPluggedIn() && XoneService.getInstance().isBackground()) {
    		return 30000;
    	}
    	return 2000;
    }
    
    @Override
    protected int getScanDurationMilliseconds() {
    	if(!mBeaconTrackingState.getPluggedIn() && !XoneService.getInstance().isBackground()) {
    	}
    	return 2000;
    }

    @Override
    protected void startScanning() {
        if (mScanning) {
            Log.e(TAG, "StartScanning called on an already scanning cycler");
            return;
        }

        // With no adapter the scan start is skipped without an error.
        if (getBluetoothAdapter() != null){
            getBluetoothAdapter().startLeScan(mScanCallback);
        }
    }

    @Override
    protected void stopScanning() {
        if (getBluetoothAdapter() != null){
            // The same callback instance given to startLeScan must be passed here to stop that
            // scan.
            getBluetoothAdapter().stopLeScan(mScanCallback);
        }
    }
}
