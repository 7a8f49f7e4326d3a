/*
 * Exposes a static facade over one lazily created instance and forwards each call to an inherited
 * *Impl method. Calls that set listeners, initialize, show the listing or configure auto tips are
 * posted to the main looper. So they run later, in the order they were posted, even when called
 * from the main thread. Queries and enable/disable run at once on the caller's thread. A query
 * made right after init can therefore run before init's posted task has run.
 */
package com.pelvera;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.internal.BaseXoneManager;

public final class XoneManager extends BaseXoneManager {

    private static final String TAG = "XoneManager";

    private XoneManager() {}
    
    /**
     * The holder class is loaded on the first getInstance call, so the instance is built then. The
     * JVM's class initialization keeps that single creation thread-safe without locking.
     */
    private static class SingletonHolder {
        private static XoneManager INSTANCE = new XoneManager();
    }

    private static XoneManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns before initialization happens, because the work is posted even from the main thread.
     * The false argument is passed unchanged to initImpl.
     */
    public static void init(final Context context, final String applicationKey) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().initImpl(context, applicationKey, false);
            }
        });
    }

    public static void enable(Context context) {
        getInstance().enableImpl(context);
    }

    public static void disable(Context context) {
        getInstance().disableImpl(context);
    }

    /**
     * Returns the inverse of isDisabled, read synchronously on the calling thread.
     */
    public static boolean isEnabled(Context context) {
        if (getInstance().isDisabled(context)) {
            return false;
        }
        return true;
    }

    /**
     * Posted like init, so a listener set right after init is applied after init's task.
     */
    public static void setListener(final XoneListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().setListenerImpl(listener);
            }
        });
    }

    public static void setBluetoothListener(final XoneBluetoothListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().setBluetoothListenerImpl(listener);
            }
        });
    }

    /**
     * Runs synchronously, so it can run before a just-posted init has completed.
     */
    public static boolean isBluetoothScanning() {
        return getInstance().isBluetoothScanningImpl();
    }

    public static LocationContext getCurrentContext() {
        return getInstance().getCurrentContextImpl();
    }

    public static void showListingActivity(final LocationContext context, final Activity currentActivity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().showListingActivityImpl(context, currentActivity);
            }
        });
    }

    public static boolean isSupported(Context context) {
        return getInstance().canRunXoneService(context);
    }

    /**
     * Same as the three-argument form with no tip listener.
     */
    public static void enableAutoTips(final Activity currentActivity, final XoneTipStyle tipStyle) {
        XoneManager.enableAutoTips(currentActivity, tipStyle, null);
    }
    
    public static void enableAutoTips(final Activity currentActivity, 
                                      final XoneTipStyle tipStyle, 
                                      final XoneTip.XoneTipListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().enableAutoTipsImpl(currentActivity, tipStyle, listener);
            }
        });
    }

    /**
     * Takes the activity class rather than an instance, so tips can be turned off for a screen
     * without holding that activity.
     */
    public static void disableAutoTips(final Class<? extends Activity> currentActivityClass) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().disableAutoTipsImpl(currentActivityClass);
            }
        });
    }

    public static void disableAutoTipsPackage(final String packageName) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().disableAutoTipsPackageImpl(packageName);
            }
        });
    }

    /**
     * Posted, so getAutoTipStyle called right afterwards may still return the previous style.
     */
    public static void configureAutoTipStyle(final Class<? extends Activity> currentActivityClass,
                                             final XoneTipStyle tipStyle) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneManager.getInstance().configureAutoTipStyleImpl(currentActivityClass, tipStyle);
            }
        });
    }

    public static XoneTipStyle getAutoTipStyle() {
        return getInstance().getAutoTipStyleImpl();
    }
    
}
