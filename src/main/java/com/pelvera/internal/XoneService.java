/*
 * Runs a long-lived Android service that owns one scheduled worker thread and sends its work
 * there. onStartCommand queues initialization, which takes the app key and debug flag from the
 * start intent or from private SharedPreferences, sets up the lifecycle, Bluetooth and
 * location-context managers, and then passes each intent to the registered handlers. Location
 * enter and exit callbacks are spaced out by a rolling next-allowed time and delivered to the
 * listener on the main looper; updates are then started or stopped back on the worker thread.
 * Moving between foreground and background turns updates on the current context on and off. A
 * static instance, set in onCreate and cleared at the end of teardown, lets other classes post
 * work and reach the listeners.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneListener;
import com.pelvera.internal.utilities.DebugLog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@TargetApi(19)
public final class XoneService extends Service {
    private static final String DEBUG_MODE_KEY = "DEBUG";
    private static final String APPLICATION_KEY_KEY = "APPLICATION_KEY";

    /**
     * Three states for the bluetoothEnabled config entry: the default marker means the app has not
     * set it, so bootstrapDisabledDevices may replace it with the off value, while an explicit on
     * or off is left alone.
     */
    public static final String DEVICE_ENABLED_DEFAULT = "def";
    public static final String DEVICE_ENABLED_EXPLICITLY = "on";
    public static final String DEVICE_DISABLED = "off";


    /*
        Intents for communicating with XoneService
     */
    public static final class Intents {
        /**
         * Extra keys read from the start intent in onStartCommand. The key and debug flag are used
         * only by the start that initializes the service, and fromEnable also decides whether an
         * enable event is recorded.
         */
        public final static String FROM_ENABLE = "fromEnable";
        public final static String APPLICATION_KEY = "applicationKey";
        public final static String DEBUG_MODE = "debugMode";
    }

    private final static String TAG = "XoneService";
    /**
     * Name of the private SharedPreferences file that holds the last application key and debug
     * flag, so a sticky restart with a null intent can still initialize.
     */
    private final static String XONESERVICE_PREFERENCES_STRING = "com.pelvera.xoneservice";

    /**
     * Set in onCreate and cleared only by this instance's own teardown task; runOnServiceThread
     * and the Bluetooth main-thread posts read it to find the live service.
     */
    private static XoneService serviceInstance;

    private XoneListener mListener;
    private XoneBluetoothListener mBluetoothListener;

    /**
     * Becomes true on the first start that finds an app key; later starts skip setup and only pass
     * the intent to handlers.
     */
    private boolean mIsInitialized = false;
    private boolean mBluetoothScanning;
    /**
     * Number of stock tips currently shown: stockTipShown raises it, stockTipHidden lowers it but
     * never below zero, and each appOpen event reports it.
     */
    private int mTipsShownCount;
    private boolean mBackground;
    private boolean mIsStopped;

    private LocationContextManager mContextManager;
    private LocationContextImpl mCurrentContext = null;

    private ScheduledExecutorService mMainExecutorService;
    private Set<IntentHandler> mIntentHandlers;
    /**
     * Earliest time the next enter or exit callback may reach the listener; null until the first
     * event, which means no wait.
     */
    private Date mNextAllowedEventDate;

    private ServiceBinder binder = new ServiceBinder();

    /**
     * Rewrites the config only while bluetoothEnabled still holds the default marker and the
     * device matches the list. If the write fails, the error is recorded and the config stays as
     * it was.
     */
    private void bootstrapDisabledDevices() {
        // If the user has supplied their own config, don't mess with it.
        boolean defaultBluetoothEnabled =
                ConfigManager.getInstance().bluetoothEnabled.equals(DEVICE_ENABLED_DEFAULT);

        // On blacklisted devices, turn bluetooth "off" unless it was explicitly configured.
        if (defaultBluetoothEnabled && isDeviceBlacklisted()) {

            Map<String, Object> newConfig = new HashMap<>();
            newConfig.put("bluetoothEnabled", DEVICE_DISABLED);

            try {
                ConfigManager.getInstance().setValues(newConfig);
            } catch (ConfigManager.ConfigException e) {
                new TrackedError(e).record();
            }
        }
    }


    /**
     * Returns the wait in milliseconds before the next event may fire, clamped at zero. Example:
     * if the next allowed time is 1500 ms away the result is 1500; if it passed 200 ms ago the
     * result is 0 rather than -200.
     */
    private long getEventDelay() {
        if (mNextAllowedEventDate == null) {
            return 0;
        } else {
            long nowTime = (new Date()).getTime();
            long remainingTimeToWait = mNextAllowedEventDate.getTime() - nowTime;
            return (remainingTimeToWait > 0) ? remainingTimeToWait : 0;
        }
    }

    /**
     * Returns null before onCreate and after the teardown task has run, so callers must check the
     * result.
     */
    static XoneService getInstance() {
        return serviceInstance;
    }

    /**
     * Runs on the worker thread from onStartCommand. Config is reloaded from disk before the
     * device check reads bluetoothEnabled, and the context manager gets its callbacks before start
     * is called.
     */
    private void initializeService(String applicationKey, boolean debugMode, boolean fromEnable,
                                   boolean fromRestart) {

        DebugLog.i(TAG, "Initializing with app key: <redacted> debugMode: " + debugMode +
                " fromEnable: " + fromEnable + " fromRestart: " + fromRestart);

        // Set before any setup step runs, so a later start never repeats setup, even if a step
        // below throws.
        mIsInitialized = true;

        // Re-freshen config data
        ConfigManagerHelper.loadConfigManagerFromDisk();

        Mothership.getInstance().setApplicationKey(applicationKey);
        Mothership.getInstance().setDebugMode(debugMode);

        // Check device enabled values.
        bootstrapDisabledDevices();

        // The second argument is false only on a restart, that is, when the intent carried no app
        // key and was not sent from enable.
        ActivityLifecycleManager.getInstance().init(getApplication(), !fromRestart);
        // Foreground restarts updates on the current location context and logs appOpen with the
        // shown-tip count; background stops those updates.
        ActivityLifecycleManager.getInstance().addListener(new ActivityLifecycleManager.Listener() {
            @Override
            public void didEnterForeground() {
                mBackground = false;
                new TrackedEvent("appOpen").addParam("tipsShown", mTipsShownCount).record();

                if (mCurrentContext != null) {
                    mCurrentContext.listenForUpdates();
                }
            }

            @Override
            public void didEnterBackground() {
                mBackground = true;
                if (mCurrentContext != null) {
                    mCurrentContext.stopUpdates();
                }
            }

            @Override
            public void onResume(Activity activity) {

            }

            @Override
            public void onPause(Activity activity) {

            }
        });

        // These singletons are fetched here only so that they are created during initialization;
        // the results are not kept.
        VenueCache.getInstance();
        WebContentLoader.getInstance();

        BluetoothStateMonitor.getInstance().init(this);

        mContextManager = new LocationContextManager();
        mContextManager.setCallbacks(new ServiceLocationContextManagerCallbacks());
        mContextManager.start();

        if (fromEnable) {
            new TrackedEvent("enable").record();
        }
    }

    /**
     * Builds "MANUFACTURER MODEL", upper-cases it and compares it against a fixed upper-case list,
     * so the match ignores the case the device reports.
     */
    private boolean isDeviceBlacklisted() {

        String thisBuild = Build.MANUFACTURER + " " + Build.MODEL;
        DebugLog.e(TAG, Build.DEVICE);

        final List<String> blacklistedDevices = Arrays.asList(
                "LGE NEXUS 4", // nexus 4
                "ASUS NEXUS 7"
        );

        return blacklistedDevices.contains(thisBuild.toUpperCase());
    }

    /**
     * Schedules with zero delay; returns null when there is no service or no executor.
     */
    static Future<?> runOnServiceThread(Runnable runnable) {
        return runOnServiceThread(runnable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * The wrapper skips the task if the static instance was cleared before it ran. It records and
     * logs any exception instead of leaving it only in the returned future. Nothing is scheduled,
     * and null is returned, when there is no live service or when onDestroy has already dropped
     * its executor.
     */
    static ScheduledFuture<?> runOnServiceThread(final Runnable task, final long delay, final TimeUnit timeUnit) {

        if (serviceInstance != null && serviceInstance.mMainExecutorService != null) {
            return serviceInstance.mMainExecutorService.schedule(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              if (serviceInstance == null) {
                                                                  return;
                                                              }
                                                              try {
                                                                  task.run();
                                                              } catch (Exception e) {
                                                                  new TrackedError(e).record();
                                                                  DebugLog.e(TAG, "Uncaught exception in service thread", e);
                                                              }
                                                          }
                                                      }, delay, timeUnit);
        } else {
            return null;
        }
    }

    /**
     * Moves the next allowed time to now, plus the wait just applied, plus the configured
     * enter/exit gap. Example: with a 2000 ms pending wait and a 5000 ms gap, the next event may
     * fire no sooner than 7000 ms from now, so events that arrive back to back are spread out.
     */
    private void setNextAllowedEventDate(long delay) {
        long nowTime = (new Date()).getTime();
        mNextAllowedEventDate = new Date(nowTime + delay + ConfigManager.getInstance().enterExitDelayMilliseconds);
    }

    //region Service Binder class
    public class ServiceBinder extends Binder {
        public XoneService getService() {
            return XoneService.this;
        }
    }

    /**
     * The stockTipShown event is recorded once per location context, but the count rises on every
     * call, so repeated shows on the same context are still counted.
     */
    void stockTipShown(LocationContextImpl locationContext) {
        if (!locationContext.hasRecordedTipShown()) {
            locationContext.recordedTipShown();
            new TrackedEvent("stockTipShown").addParam("venueId", locationContext.getIdentifier()).
                    addParam("bg", isBackground()).record();
        }

        mTipsShownCount++;
    }

    void stockTipHidden() {
        if (mTipsShownCount > 0) {
            mTipsShownCount--;
        }
    }

    void stockTipDismissedByUser(LocationContextImpl locationContext) {
        new TrackedEvent("stockTipDismissedByUser").
                addParam("venueId", locationContext.getIdentifier()).record();
    }

    /**
     * Adds under the service monitor. A handler that is equal to one already in the set is kept
     * only once.
     */
    void registerIntentHandler(IntentHandler intentHandler) {
        synchronized (this) {
            mIntentHandlers.add(intentHandler);
        }
    }

    void unregisterIntentHandler(IntentHandler intentHandler) {
        synchronized (this) {
            mIntentHandlers.remove(intentHandler);
        }
    }


    /**
     * Sets the scan flag first, then notifies the listener on the main looper. If no listener is
     * set yet, a later setBluetoothListener replays the start because the flag is already true.
     */
    public void bluetoothScanStarting() {
        mBluetoothScanning = true;
        if (getBluetoothListener() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is fetched again through the static instance when the post runs
                    // on the main thread; the service may be gone or the listener cleared by then.
                    XoneService service = XoneService.getInstance();
                    if (service != null && service.getBluetoothListener() != null) {
                        service.getBluetoothListener().onBluetoothStart();
                    }
                }
            });
        }
    }

    /**
     * Clears the flag so that a listener set later is not told a scan is running. The stop
     * callback is posted only if a listener exists at this moment.
     */
    public void bluetoothScanStopping() {
        mBluetoothScanning = false;
        if (getBluetoothListener() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    XoneService service = XoneService.getInstance();
                    if (service != null && service.getBluetoothListener() != null) {
                        service.getBluetoothListener().onBluetoothStop();
                    }
                }
            });
        }
    }
    //endregion

    //region Accessors - Get/Set
    void setListener(XoneListener listener) {
        mListener = listener;
    }

    /**
     * A listener attached in the middle of a scan missed the post from bluetoothScanStarting, so
     * onBluetoothStart is sent to it on the main looper.
     */
    void setBluetoothListener(XoneBluetoothListener listener) {
        mBluetoothListener = listener;

        if (isBluetoothScanning()) {
            // buffer the call
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothListener != null) {
                        mBluetoothListener.onBluetoothStart();
                    }
                }
            });
        }
    }

    XoneBluetoothListener getBluetoothListener() {
        return mBluetoothListener;
    }

    XoneListener getListener() {
        return mListener;
    }

    LocationContextImpl getCurrentLocationContext() {
        return mCurrentContext;
    }

    boolean isBackground() {
        return mBackground;
    }

    public boolean isBluetoothScanning() {
        return mBluetoothScanning;
    }
    //endregion

    // Bind
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //region XoneService lifecycle
    @Override
    public void onCreate() {
        // Publishes this instance, then creates the single-thread scheduled executor; all work
        // sent through runOnServiceThread runs in order on that one named thread.
        mIsStopped = false;
        synchronized (XoneService.class) {
            serviceInstance = this;
        }
        mMainExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName("Xone Service Thread");
                return thread;
            }
        });
        // Created here, so registerIntentHandler and onStartCommand rely on onCreate having run
        // first.
        mIntentHandlers = new HashSet<>();
    }

    /**
     * Stops the location manager at once, then queues a final task that flushes tracked events and
     * errors and clears the static instance. Shutdown lets that queued task finish but refuses new
     * ones. Because the executor field is nulled straight after, later runOnServiceThread calls
     * return null. Until the teardown task runs, getInstance still returns this stopped service.
     */
    @Override
    public void onDestroy() {
        DebugLog.e(TAG, "Destroying XoneService");
        // Force stop all updates
        mIsStopped = true;
        if (mContextManager != null) {
            mContextManager.stop();
        }
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Force send any queued events before stop
                TrackedEventsManager.getInstance().sendItems();
                TrackedErrorsManager.getInstance().sendItems();
                // A service created since then keeps its own instance.
                synchronized (XoneService.class) {
                    if (serviceInstance == XoneService.this) {
                        serviceInstance = null;
                    }
                }
                DebugLog.e(TAG, "XoneService teardown complete");
            }
        });
        mMainExecutorService.shutdown();
        mMainExecutorService = null;
        DebugLog.e(TAG, "XoneService destroyed by OS, teardown still may be executing in service thread");
    }

    boolean isStopped() {
        return mIsStopped;
    }

    /**
     * All work is queued on the worker thread, so starts are handled one at a time in arrival
     * order. START_STICKY lets the system restart the service later with a null intent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.d(TAG, "Received start id " + startId + ": " + intent);
                if (!mIsInitialized) {

                    String applicationKey = null;
                    boolean debugMode = false;
                    boolean fromEnable = false;

                    SharedPreferences prefs =
                            getApplicationContext().getSharedPreferences(
                                    XONESERVICE_PREFERENCES_STRING, Context.MODE_PRIVATE);

                    // Get the configuration from the intent if possible, otherwise attempt to
                    // recover it from SharedPreferences.
                    if (intent != null) {
                        applicationKey = intent.getStringExtra(Intents.APPLICATION_KEY);
                        debugMode = intent.getBooleanExtra(Intents.DEBUG_MODE, false);
                        fromEnable = intent.getBooleanExtra(Intents.FROM_ENABLE, false);
                    }

                    // Example: a sticky restart brings a null intent, so the key stays null and
                    // fromEnable stays false, which makes fromRestart true; the saved preferences
                    // then supply the key.
                    boolean fromRestart = (applicationKey == null && !fromEnable);

                    // Debug mode is read from preferences only together with the key, so an intent
                    // that carries a key keeps its own debug flag.
                    if (applicationKey == null) {
                        applicationKey = prefs.getString(APPLICATION_KEY_KEY, null);
                        debugMode = prefs.getBoolean(DEBUG_MODE_KEY, false);
                    }

                    // The key in use, whether from the intent or from preferences, is written back
                    // so the next restart can recover it.
                    if (applicationKey != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(APPLICATION_KEY_KEY, applicationKey);
                        editor.putBoolean(DEBUG_MODE_KEY, debugMode);
                        editor.apply();

                        initializeService(applicationKey, debugMode, fromEnable, fromRestart);
                    } else {
                        Log.e(TAG, "Xone Service was unable to initialize, intent is null or does not have an applicationKey" +
                                " and there is no existing value in SharedPreferences");
                    }
                }

                // This also runs for the start that just initialized, so its intent reaches any
                // handler registered by then. A handler that throws is recorded, and the remaining
                // handlers still run.
                if (mIsInitialized && intent != null) {
                    for (IntentHandler intentHandler : mIntentHandlers) {
                        try {
                            intentHandler.handleIntent(intent);
                        } catch (Exception e) {
                            new TrackedError(e).record();
                        }
                    }
                }
            }
        });

        // We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }
    //endregion

    private class ServiceLocationContextManagerCallbacks implements LocationContextManager.LocationContextManagerCallbacks {

        /**
         * Clears the user's dismissal for the context, then posts the enter callback to the main
         * looper after the current wait. The next allowed time is advanced before posting, so an
         * exit that arrives right after waits behind this enter. With no listener, nothing is
         * recorded or scheduled and the wait is not advanced.
         */
        @Override
        public void didEnter(final LocationContextImpl context) {
            context.setDismissedByUser(false);

            final long delay = getEventDelay();
            DebugLog.d(TAG, "Enter Delay: " + delay);
            if (XoneService.this.getListener() != null) {
                XoneService.this.setNextAllowedEventDate(delay);
                Handler handler = new Handler(Looper.getMainLooper());

                new TrackedEvent("appEnteredLocation").addParam("venueId", context.getIdentifier()).record();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.i(TAG, "Top level Enter: " + context.getIdentifier());

                        // The current context changes only when the delayed post runs, not when
                        // the enter is detected.
                        mCurrentContext = context;

                        if (XoneService.this.getListener() != null) {
                            XoneService.this.getListener().onEnteredXoneLocation(context);
                        }

                        // Listen for updates while in the foreground
                        runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the worker thread when the task runs, so a move to
                                // the background in the meantime leaves updates off.
                                if (!mBackground) {
                                    context.listenForUpdates();
                                }
                            }
                        });
                    }
                }, delay);
            } else {
                DebugLog.i(TAG, "No listener for XoneService");
            }
        }

        /**
         * Uses the same rolling wait as didEnter. After the wait it clears the current context and
         * tells the listener. It records no event, and it logs nothing when there is no listener.
         */
        @Override
        public void didExit(final LocationContextImpl context) {
            final long delay = getEventDelay();
            DebugLog.d(TAG, "Exit Delay: " + delay);
            if (XoneService.this.getListener() != null) {
                XoneService.this.setNextAllowedEventDate(delay);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.i(TAG, "Top level Exit: " + context.getIdentifier());

                        mCurrentContext = null;
                        if (XoneService.this.getListener() != null) {
                            XoneService.this.getListener().onExitedXoneLocation(context);
                        }

                        // Make sure we always clean up
                        runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                context.stopUpdates();
                            }
                        });

                        // Runs on the main thread right away, while stopUpdates above waits for
                        // its turn on the worker thread.
                        context.cleanupListing();
                    }
                }, delay);
            }
        }
    };

    /**
     * Both methods delegate to the context manager created in initializeService, so they need the
     * service to be initialized first.
     */
    void cacheLocationContext(LocationContextImpl locationContext) {
        mContextManager.cacheLocationContext(locationContext);
    }

    LocationContextImpl getLocationContext(String identifier) {
        return mContextManager.getCachedLocationContext(identifier);
    }

}
