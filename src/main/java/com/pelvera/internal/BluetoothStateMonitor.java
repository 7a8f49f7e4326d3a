/*
 * Tracks Bluetooth on and off in one process-wide instance and remembers the last reported state
 * in private shared preferences, so each real change is reported once, even across restarts. init
 * must run first: it opens the preference store and reads the adapter's current state. After that,
 * state updates are compared with the stored value, and only changes to ON or OFF are recorded as
 * events and sent to listeners.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class BluetoothStateMonitor {
    private static final String BLUETOOTH_STATE_PREFERENCES_KEY = "bluetoothState";
    private static final String BLUETOOTH_STATE_MONITOR_PREFERENCES_STRING = "com.pelvera.internal.BluetoothStateMonitor";
    private static final String TAG = "BluetoothStateMonitor";

    public interface Listener {
        void bluetoothTurnedOn();
        void bluetoothTurnedOff();
    }

    /**
     * False until init supplies the preference store; updateBluetoothState returns early while it
     * stays false.
     */
    private boolean mInitialized = false;
    private SharedPreferences mPreferenceStore = null;
    /**
     * Held in a HashSet, so a listener added twice is notified once, and the order of notification
     * is not fixed.
     */
    private Set<Listener> mListeners;

    private static class SingletonHolder {
        public static final BluetoothStateMonitor INSTANCE = new BluetoothStateMonitor();
    }

    private void checkBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter and reads as off.
        int state = adapter != null ? adapter.getState() : BluetoothAdapter.STATE_OFF;
        updateBluetoothState(state);
    }

    public static BluetoothStateMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private int getLastState() {
        // Returns 0 when nothing is stored; hasLastState tells this apart from a stored value.
        return mPreferenceStore.getInt(BLUETOOTH_STATE_PREFERENCES_KEY, 0);
    }

    private boolean hasLastState() {
        return mPreferenceStore.contains(BLUETOOTH_STATE_PREFERENCES_KEY);
    }

    private void setLastState(int newState) {
        mPreferenceStore.edit().putInt(BLUETOOTH_STATE_PREFERENCES_KEY, newState).apply();
    }

    private BluetoothStateMonitor() {
        mInitialized = false;
        mPreferenceStore = null;
        mListeners = new HashSet<Listener>();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void init(Context context) {
        mPreferenceStore = context.getSharedPreferences(BLUETOOTH_STATE_MONITOR_PREFERENCES_STRING, Context.MODE_PRIVATE);
        mInitialized = true;
        // Reads the live adapter state right away, so a change made while the process was not
        // running is reported against the persisted state.
        checkBluetoothState();
    }

    public boolean isBluetoothOn() {
        return getLastState() == BluetoothAdapter.STATE_ON;
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void updateBluetoothState(int newState) {
        if (!mInitialized) {
            return;
        }
        // With no stored state, the first ON or OFF is always reported, as on the first call after
        // a fresh install.
        if (hasLastState()) {
            if (newState == getLastState()) {
                DebugLog.i(TAG, "Skipping bluetooth state reporting, as the state as not changed");
                return; // No new change, do nothing
            }
        }
        // Intermediate states return before persistence, so for OFF, then TURNING_ON, then ON, OFF
        // stays stored and ON is still reported.
        if (newState == BluetoothAdapter.STATE_ON) {
            DebugLog.i(TAG, "Reporting bluetooth on");
            new TrackedEvent("bluetoothOn").record();
            Iterator<Listener> i = mListeners.iterator();
            while (i.hasNext()) {
                Listener listener = i.next();
                listener.bluetoothTurnedOn();
            }
        } else if (newState == BluetoothAdapter.STATE_OFF) {
            DebugLog.i(TAG, "Reporting bluetooth off");
            new TrackedEvent("bluetoothOff").record();
            Iterator<Listener> i = mListeners.iterator();
            while (i.hasNext()) {
                Listener listener = i.next();
                listener.bluetoothTurnedOff();
            }
        } else {
            // Other states, such as turning on or turning off, are not reported
            return;
        }
        // Set the last known state based on this status
        setLastState(newState);
    }
}
