/*
 * Stand-in for the car head-unit SDK (MySpinServerSDK), whose device can't be had here. No head unit
 * is connected unless a test's own call to setHeadUnitConnected connects one; the registered
 * listeners hear of each change on the main thread. Listener calls need registerApplication first.
 */
package com.bosch.myspin.serversdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class MySpinServerSDK {
    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }

    private static MySpinServerSDK sInstance;

    private final List<ConnectionStateListener> mListeners = new ArrayList<>();
    private Application mApplication;
    private boolean mConnected;

    private MySpinServerSDK() {
    }

    public static synchronized MySpinServerSDK sharedInstance() {
        if (sInstance == null) {
            sInstance = new MySpinServerSDK();
        }
        return sInstance;
    }

    public void registerApplication(Application application) throws MySpinException {
        if (application == null) {
            throw new MySpinException("no application");
        }
        mApplication = application;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        if (mApplication == null) {
            throw new MySpinException("registerApplication was not called");
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        if (mApplication == null) {
            throw new MySpinException("registerApplication was not called");
        }
        mListeners.remove(listener);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The head unit's side: a test connects or disconnects the car. */
    public void setHeadUnitConnected(final boolean connected) {
        mConnected = connected;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateListener listener : new ArrayList<>(mListeners)) {
                    listener.onConnectionStateChanged(connected);
                }
            }
        });
    }
}
