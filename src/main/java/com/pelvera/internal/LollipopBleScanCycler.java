/*
 * Supplies BleScanCycler with scanning built on the platform BluetoothLeScanner. Scans are
 * filtered by manufacturer data for two manufacturer ids, optionally narrowed to one proximity
 * UUID. The scan and pause lengths shrink or grow with the power source, foreground state and how
 * long beacons have been inside. Each result is sent to the service thread for crash-resolver
 * tracking and processScanResult. mScanning keeps start and stop calls paired.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.pelvera.internal.utilities.DebugLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(21)
public class LollipopBleScanCycler extends BleScanCycler {
	private static final byte[] IBEACON_MANUFACTURER_DATA_PREFIX = new byte[]{(byte)0x02, (byte)0x15, };
	private static final byte[] IBEACON_MANUFACTURER_DATA_PREFIX_MASK = new byte[]{(byte)0xff, (byte)0xff, };
	private static final int IBEACON_MANUFACTURER_ID = 0x004c;
	private static final int SBEACON_MANUFACTURER_ID = 0x00f9;
	private static final byte[] ZERO_BYTE_ARRAY = new byte[]{ 0x00 };
	private static final String TAG = "LollipopBleScanCycler";

	private ScanCallback mScanCallback;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mScanner;
	private boolean mScanning = false;
	private List<ScanFilter> mScanFilters;

	private ScanSettings getScanSettings() {
		return new ScanSettings.Builder()
			.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
			.build();
	}

	/**
	 * Builds the filters once and caches them, so the uuid of the first call wins. Android reports
	 * a result when any one filter matches.
	 */
	private List<ScanFilter> createScanFilters(UUID uuid) {
		if (mScanFilters == null) {
			ScanFilter filter1;
			if (uuid == null) {
				filter1 = new ScanFilter.Builder()
					.setManufacturerData(IBEACON_MANUFACTURER_ID, IBEACON_MANUFACTURER_DATA_PREFIX, IBEACON_MANUFACTURER_DATA_PREFIX_MASK)
					.build();
			} else {
				// ByteBuffer writes big-endian, so the 16 bytes follow the UUID's written order;
				// an all-ones mask demands an exact match. With the 2-byte prefix, data and mask
				// are each 18 bytes long.
				ByteBuffer longBuffer = ByteBuffer.wrap(new byte[16]);
				longBuffer.putLong(uuid.getMostSignificantBits());
			   	longBuffer.putLong(uuid.getLeastSignificantBits());
				byte[] uuidData = longBuffer.array();
				byte[] uuidMask = new byte[]{
					(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 
					(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
					(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
					(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
				};
				byte[] manufacturerData = new byte[IBEACON_MANUFACTURER_DATA_PREFIX.length + uuidData.length];
				System.arraycopy(IBEACON_MANUFACTURER_DATA_PREFIX, 0, manufacturerData, 0, IBEACON_MANUFACTURER_DATA_PREFIX.length);
				System.arraycopy(uuidData, 0, manufacturerData, IBEACON_MANUFACTURER_DATA_PREFIX.length, uuidData.length);
				byte[] manufacturerMask= new byte[IBEACON_MANUFACTURER_DATA_PREFIX_MASK.length + uuidMask.length];
				System.arraycopy(IBEACON_MANUFACTURER_DATA_PREFIX_MASK, 0, manufacturerMask, 0, IBEACON_MANUFACTURER_DATA_PREFIX_MASK.length);
				System.arraycopy(uuidMask, 0, manufacturerMask, IBEACON_MANUFACTURER_DATA_PREFIX_MASK.length, uuidMask.length);


				filter1 = new ScanFilter.Builder()
					.setManufacturerData(IBEACON_MANUFACTURER_ID, manufacturerData, manufacturerMask)
					.build();
			}

			// A zero mask makes the single data byte irrelevant, so this filter matches on the
			// manufacturer id alone.
			ScanFilter filter2 = new ScanFilter.Builder()
				.setManufacturerData(SBEACON_MANUFACTURER_ID, ZERO_BYTE_ARRAY, ZERO_BYTE_ARRAY)
				.build();

			mScanFilters = new ArrayList<ScanFilter>();
			mScanFilters.add(filter1);
			mScanFilters.add(filter2);
		}
		return mScanFilters;
	}

	public LollipopBleScanCycler(Context context, UUID uuid, BeaconTrackingState beaconTrackingState, Callbacks callbacks) {
		super(context, uuid, beaconTrackingState, callbacks);
		mScanFilters = createScanFilters(uuid);

		enableCrashResolving();

		mScanCallback = new ScanCallback() {
			public void onScanFailed(int errorCode) {
				Log.e(TAG, "Scan Failed: " + errorCode);
			}
			// Results without a scan record are dropped; the rest are handled on the service
			// thread, so processScanResult is not called on the Bluetooth callback thread.
			public void onScanResult(int callbackType, final ScanResult result) {
			    if (result.getScanRecord() != null) {
					XoneService.runOnServiceThread(new Runnable() {
						@Override
						public void run() {
							notifyCrashResolverOfDevice(result.getDevice());
                            processScanResult(result.getDevice(), result.getScanRecord().getBytes());
						}
					});
				}
			}

			public void onBatchScanResults(List<ScanResult> results) {
				Log.e(TAG, "onBatchScanResults called unexpectedly");
			}
		};
	}
	
	
	/**
	 * Caches the adapter and scanner but checks the adapter state on every call, returning null
	 * while Bluetooth is not on.
	 */
	private BluetoothLeScanner getScanner() {
		if (mBluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager)mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				DebugLog.e(TAG, "bluetoothManager is null");
				return null;
			}
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				DebugLog.e(TAG, "BluetoothAdapter is null");
				return null;
			}
		}

		if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			DebugLog.i(TAG, "Bluetooth is disabled");
			return null;
		}

		if (mScanner == null) {
			mScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		return mScanner;
	}

	private int getMaxBeaconInsideSeconds() {
		int max = 0;
		for (BeaconStatus beaconStatus : mBeaconTrackingState.getBeaconsInside().values()) {
			int secondsInside = beaconStatus.getSecondsInside();
			if (secondsInside > max) {
				max = secondsInside;
			}
		}
		return max;
	}
	
	/**
	 * For example, running in the background on battery with a beacon inside for 90 s gives 2000
	 * ms, and for 30 s gives 4000 ms. With no beacon inside, or when plugged in or in the
	 * foreground, scans last 60000 ms.
	 */
	@Override
	protected int getScanDurationMilliseconds() {
		// Shorter scans in the background on battery, shortest once a beacon has been inside for a while
		if (!mBeaconTrackingState.getPluggedIn() && XoneService.getInstance().isBackground()) {
			int maxBeaconInsideSeconds = getMaxBeaconInsideSeconds();
			if (maxBeaconInsideSeconds > 60) {
				return 2000;
			} else if (maxBeaconInsideSeconds > 0) {
				return 4000;
			}
		}
		return 60000;
	}
	
	@Override
	protected int getBetweenScanDurationMilliseconds() {
		// Pauses stretch to 10 s only while in the background on battery with at least one beacon
		// inside; otherwise 2 s.
		if (!mBeaconTrackingState.getPluggedIn() &&
			XoneService.getInstance().isBackground() &&
			mBeaconTrackingState.getBeaconsInside().size() != 0) {
			return 10000;
		}
		
		return 2000;
	}
	
	@Override
	protected void startScanning() {
		if (mScanning) {
			Log.e(TAG, "StartScanning called on an already scanning cycler");
			return;
		}
		ScanSettings settings = getScanSettings();
		if (getScanner() != null) {
			try {
				// getScanner() returns the cached scanner here, since the non-null check above has
				// just run.
				getScanner().startScan(mScanFilters, settings, mScanCallback);
			}
			catch (NullPointerException e) {
				DebugLog.e(TAG, "Null pointer exception in startScan(): "+e.toString());
				return;
			}
			// Set only after startScan returned normally, so a failed start leaves stopScanning
			// with nothing to do.
			mScanning = true;
		}
	}

	@Override
	protected void stopScanning() {
		if (!mScanning) {
			return;
		}
		BluetoothLeScanner scanner = getScanner();
		if (scanner != null) {
			try {
				scanner.stopScan(mScanCallback);
			}
			catch (NullPointerException e) {
				DebugLog.e(TAG, "Null pointer exception in stopScan(): "+e.toString());
			}
		}
		// The flag is cleared even if Bluetooth went off and no stopScan call could be made.
		mScanning = false;
	}
}
