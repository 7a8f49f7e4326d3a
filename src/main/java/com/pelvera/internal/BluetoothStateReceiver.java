/*
 * Forwards Bluetooth adapter state-change broadcasts to BluetoothStateMonitor on the service
 * thread. It passes -1 when the state extra is missing, and the monitor ignores that value because
 * it is neither ON nor OFF.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    BluetoothStateMonitor.getInstance().updateBluetoothState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
                }
            }
        });
	}

}
