package com.pelvera.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelvera.LocationContext;
import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneListener;
import com.pelvera.XoneTip;
import com.pelvera.XoneTipStyle;
import com.pelvera.internal.utilities.DebugLog;

public abstract class BaseXoneManager {

    private static final String TAG = "XoneManagerBase";
    private static final String DISABLED_KEY = "DISABLED";
    private static final String XONEMANAGER_PREFERENCES_STRING =
            "com.pelvera.xonemanager";

    private boolean mBound = false;
    private AutoTipper mAutoTipper = null;
    private boolean mCanRunXoneService = false;
    private Boolean mDisabled = null;
    private XoneService mXoneService;

    public BaseXoneManager() {}

    /**
     * Reads the disabled state from shared prefs once and caches it
     * @return whether mDisabled is true or false
     */
    private boolean getDisabledState(Context context) {
        // Null means the preference has not been read yet. A missing key reads as false (enabled).
        if (mDisabled == null) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                    XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
            mDisabled = preferences.getBoolean(DISABLED_KEY, false);
        }
        return mDisabled;
    }

    /**
     * @return true if XoneService is bound and usable
     */
    private boolean isServiceAvailable() {
        if (mXoneService != null && mBound) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * save disabled state to shared prefs
     * @param disabled - true if the Xone Framework is manually disabled by the partner
     */
    private void saveDisabledState(Context context, boolean disabled) {
        // The cache is set first so isDisabled sees the new value at once; apply() writes the
        // preference asynchronously.
        mDisabled = disabled;
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DISABLED_KEY, disabled);
        editor.apply();
    }

    /**
     * send intent to show the listing activity
     * @param locationContext - LocationContext to show listing for
     * @param activity - Activity to start the listing activity from
     */
    private void sendListingIntent(LocationContext locationContext, Activity activity) {
        // Throws ClassCastException for any LocationContext that is not a LocationContextImpl. The
        // context is cached in the service so ListingActivity can find it by the identifier extra.
        LocationContextImpl locationContextImpl = (LocationContextImpl)locationContext;
        XoneService.getInstance().cacheLocationContext(locationContextImpl);
        Intent intent = new Intent(XoneService.getInstance().getApplicationContext(),
                ListingActivity.class);
        intent.putExtra(ListingActivity.Intents.CONTEXT_IDENTIFIER, locationContextImpl.getIdentifier());
        activity.startActivity(intent);
    }

    /**
     * Static fields, so the values are shared by every manager instance. They hold calls made
     * while no service is bound, and onServiceConnected applies them once binding completes.
     */
    private static class PendingServiceData {
        private static XoneListener listener = null;
        private static XoneBluetoothListener bluetoothListener = null;
        private static LocationContextImpl locationContextForListing = null;
        private static Activity activityForListing = null;

        private static void clear() {
            listener = null;
            locationContextForListing = null;
            activityForListing = null;
        }
    }

    //interface for binding to service
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This cast holds only when the binder comes from XoneService running in the same
            // process.
            XoneService.ServiceBinder binder = (XoneService.ServiceBinder)service;
            mXoneService = binder.getService();
            mBound = true;
            // Pending values are applied in this order: listener, bluetooth listener, then the
            // queued listing. The listing intent is sent only after the listeners are in place.
            if (PendingServiceData.listener != null) {
                mXoneService.setListener(PendingServiceData.listener);
            }
            if (PendingServiceData.bluetoothListener != null) {
                mXoneService.setBluetoothListener(PendingServiceData.bluetoothListener);
            }
            if (PendingServiceData.locationContextForListing != null) {
                sendListingIntent(PendingServiceData.locationContextForListing,
                        PendingServiceData.activityForListing);
            }
            PendingServiceData.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DebugLog.e(TAG, "XoneManager disconnected from XoneService");
            // mXoneService is kept, but isServiceAvailable now returns false. Until the service
            // reconnects, listener and listing calls are queued in PendingServiceData.
            mBound = false;
        }
    };

    /**
     * starts + binds the XoneService
     */
    private void startService(Context context, String key, Boolean debugMode,
            boolean checkDisabledState) {
        // Using the application context keeps the service binding independent of any activity's
        // lifecycle.
        Context applicationContextOnly = context.getApplicationContext(); // no activities
        Intent intent = new Intent(applicationContextOnly, XoneService.class);
        intent.putExtra(XoneService.Intents.APPLICATION_KEY, key);
        // This is true only when called from enableImpl, which passes null for key and debugMode.
        intent.putExtra(XoneService.Intents.FROM_ENABLE,
            checkDisabledState);
        intent.putExtra(XoneService.Intents.DEBUG_MODE, debugMode);
        // A started service keeps running after it is unbound. BIND_AUTO_CREATE creates the
        // service if it does not exist yet.
        applicationContextOnly.startService(intent);
        applicationContextOnly.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * stops + unbinds the XoneService
     */
    private void stopService(Context context) {
        Context applicationContextOnly = context.getApplicationContext(); //no activities
        if (isServiceAvailable()) {
            // Listeners are saved here so that a later bind re-applies them in onServiceConnected.
            PendingServiceData.listener = mXoneService.getListener(); //save listeners
            PendingServiceData.bluetoothListener = mXoneService.getBluetoothListener();
            // Unbind only while bound, because unbindService throws IllegalArgumentException for a
            // connection that is not registered.
            applicationContextOnly.unbindService(connection);
            // unbindService does not call onServiceDisconnected, so the flag is cleared here and
            // later calls are queued until the next bind.
            mBound = false;
        }
        Intent intent = new Intent(applicationContextOnly, XoneService.class);
        // This runs even when not bound; stopping a service that is not running has no effect.
        applicationContextOnly.stopService(intent);
    }

    /**
     * checks that the device has the necessary capabilities for Xone
     * @param context or null for cached result
     * @return true if the device can run the Xone Service
     */
    protected boolean canRunXoneService(Context context) {
        // A null context returns the result of the last real check. That result is false until
        // some call passes a context. The auto tip methods pass null, so they do nothing until
        // initImpl or enableAutoTipsImpl has run a check.
        if (context == null) {
            return mCanRunXoneService;
        }
        // Reset before checking so that a failing check overwrites an earlier true.
        mCanRunXoneService = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "Device's Android OS is not compatible with the Xone Framework, Xone " +
                    "Framework not enabled.");
        } else if (!CapabilitiesManager.hasBLE(context)) {
            Log.i(TAG, "Device does not support BLE, Xone Framework not enabled");
        } else {
            mCanRunXoneService = true;
        }

        return mCanRunXoneService;
    }

    /**
     * Configures specific XoneTipStyle for the activity specified.
     * @param activityClass The activity to be styled.
     * @param xoneTipStyle The Xone Tip Style to use when autotipping is displayed.
     */
    protected void configureAutoTipStyleImpl(Class<? extends Activity> activityClass,
            XoneTipStyle xoneTipStyle) {
        if (!canRunXoneService(null)) {
            return;
        } else if (mAutoTipper == null) {
            throw new IllegalStateException("You must enable auto tips before configuring auto tip" +
                    " styles.");
        } else if (activityClass == null) {
            throw new IllegalArgumentException("activityClass cannot be null");
        }
        mAutoTipper.configureActivity(activityClass, xoneTipStyle);
    }

    /**
     * Disables auto tips for the specified activity.
     * @param activityClass The activity to disable auto tips for.
     */
    protected void disableAutoTipsImpl(Class<? extends Activity> activityClass) {
        if (!canRunXoneService(null)) {
            return;
        } else if (mAutoTipper == null) {
            throw new IllegalStateException("You must enable auto tips before disabling" +
                    " activities.");
        } else if (activityClass == null) {
            throw new IllegalArgumentException("activityClass cannot be null");
        }
        mAutoTipper.disableActivity(activityClass);
    }

    /**
     * Disables auto tips for the specified package.
     * @param packagePiece The package to ignore auto tips for.
     */
    public void disableAutoTipsPackageImpl(String packagePiece) {
        if (!canRunXoneService(null)) {
            return;
        } else if (mAutoTipper == null) {
            throw new IllegalStateException("You must enable auto tips before disabling" +
                    " packages.");
        } else if (packagePiece == null) {
            throw new IllegalArgumentException("pkg cannot be null");
        }
        mAutoTipper.disablePackage(packagePiece);
    }

    /**
     * Disables the entire Xone Framework and stops the XoneService. The disabled state is
     *  saved to shared prefs, so it stays until enable() is called.
     */
    protected void disableImpl(final Context context) {
        // Holding the lock keeps the check and the save together, so concurrent enable and disable
        // calls cannot interleave.
        synchronized (this) {
            if (!isDisabled(context)) {
                saveDisabledState(context, true);
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        new TrackedEvent("disable").record();
                    }
                });
                stopService(context);
            }
        }
    }

    /**
     * Enables auto tipping, or reconfigures the style and listener if auto tipping is already
     *  enabled. If the XoneTipStyle is null, a default style will be instantiated and used.
     * @param forActivity The activity for which to display auto tips.
     * @param globalXoneTipStyle Used to style auto tips displayed for all activities.
     * @param xoneTipListener The listener used to determine whether or not an auto tip is
     * presented to the user.
     */
    protected void enableAutoTipsImpl(Activity forActivity, XoneTipStyle globalXoneTipStyle,
            XoneTip.XoneTipListener xoneTipListener) {
        if (!canRunXoneService(forActivity)) {
            return;
        } else if (globalXoneTipStyle == null) {
            // A null style is replaced by a default-built style.
            globalXoneTipStyle = XoneTipStyle.newBuilder().build();
        }
        if (mAutoTipper == null) {
            // On the first call, the tipper is registered as the service listener. This replaces
            // any listener set earlier through setListenerImpl.
            mAutoTipper = new AutoTipper(forActivity, globalXoneTipStyle, xoneTipListener);
            setListenerImpl(mAutoTipper); //listen for new location contexts, assign to tipper
        } else {
            mAutoTipper.configure(globalXoneTipStyle, xoneTipListener);
        }
    }

    /**
     * Re-enables the Xone Framework after a previous call to disable() and starts the
     *  XoneService if the device can run it.
     */
    protected void enableImpl(final Context context) {
        synchronized (this) {
            // This only acts when currently disabled. The service is restarted only if the device
            // passes the capability check.
            if (isDisabled(context)) {
                saveDisabledState(context, false);
                if (canRunXoneService(context)) {
                    startService(context, null, null, true);
                }
            }
        }
    }

    /**
     * @return the style currently used for global auto tips
     */
    protected XoneTipStyle getAutoTipStyleImpl() {
        if (mAutoTipper == null) {
            return null;
        } else {
            return mAutoTipper.getGlobalStyle();
        }
    }

    /**
     * @return the current location context, or null if the service is not available
     */
    protected LocationContext getCurrentContextImpl() {

        LocationContext locationContext = null;

        if (isServiceAvailable()) {
            locationContext = mXoneService.getCurrentLocationContext();
        }

        return locationContext;
    }

    protected void initImpl(Context context, String apiKey, Boolean debugMode) {
        // The capability check runs before the disabled check. Either one returns without starting
        // the service.
        if (!canRunXoneService(context)) {
            return;
        } else if (isDisabled(context)) {
            Log.i(TAG, "Xone Framework has been manually disabled");
            return;
        }
        startService(context, apiKey, debugMode, false);
    }

    /**
     * @return true if the Xone Framework is currently scanning for bluetooth devices.
     */
    public boolean isBluetoothScanningImpl() {
        // No service runs on an unsupported device, before init, or after disable or teardown.
        XoneService service = XoneService.getInstance();
        return service != null && service.isBluetoothScanning();

    }

    /**
     * @return true if Xone has been manually disabled
     */
    protected boolean isDisabled(Context context) {
        return getDisabledState(context);
    }

    /**
     * Sets the bluetooth listener on the service, or keeps it until the service is bound.
     */
    public void setBluetoothListenerImpl(XoneBluetoothListener listener) {
        if (isServiceAvailable()) {
            mXoneService.setBluetoothListener(listener);
        } else {
            PendingServiceData.bluetoothListener = listener;
        }
    }

    /**
     * Sets the listener on the service, or keeps it until the service is bound.
     */
    protected void setListenerImpl(XoneListener listener) {
        if (isServiceAvailable()) {
            mXoneService.setListener(listener);
        } else {
            PendingServiceData.listener = listener;
        }
    }

    /**
     * launches the built in Xone Listing activity from any activity.
     * @param locationContext LocationContext to query listing for
     * @param activity the activity that the listing should be opened from
     */
    protected void showListingActivityImpl(LocationContext locationContext, Activity activity) {

        // This version check comes before isDestroyed(), which requires API 17, so that call is
        // only reached on KitKat or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.e(TAG,
                    "showListingActivity called with API version "
                            + Build.VERSION.SDK_INT
                            + ", requires at least API " + Build.VERSION_CODES.KITKAT);
            return;
        } else if (locationContext == null || activity == null) {
            Log.e(TAG, "Null locationContext and/or activity provided to showListingActivity(), " +
                    "listing will not be shown");
            return;
        } else if (activity.isFinishing() || activity.isDestroyed()) {
            Log.i(TAG, "Activity is finishing or destroyed - will not show listing");
            return;
        }

        // The listing is preloaded in both branches. When unbound, only one request is held, and a
        // later call replaces it until onServiceConnected sends it.
        if (isServiceAvailable()) {
            ((LocationContextImpl) locationContext).preloadListing();
            sendListingIntent(locationContext, activity);
        } else {
            ((LocationContextImpl) locationContext).preloadListing();
            PendingServiceData.locationContextForListing = (LocationContextImpl) locationContext;
            PendingServiceData.activityForListing = activity;
        }
    }
}
