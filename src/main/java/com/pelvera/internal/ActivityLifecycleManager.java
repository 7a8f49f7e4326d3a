/*
 * Registers itself once as the application's activity lifecycle callback, relays every activity
 * pause and resume to registered listeners on the service thread, and derives app-level foreground
 * and background transitions from them. A resume marks the app foreground at once and cancels any
 * pending main-thread work. A pause schedules a delayed check that reports background only if no
 * resume arrived within the configured debounce wait. The listener list is guarded by this
 * instance's monitor, and init must run before any transitions are reported.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayList;
import java.util.List;

/** 
 * A singleton class that tracks activity lifecycle callbacks and whether
 * the application is in the foreground.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ActivityLifecycleManager implements ActivityLifecycleCallbacks {
    
    /**
     * Guards init so that registration happens only once; later init calls, even with a different
     * application, are ignored.
     */
    private boolean mInitialized = false;
    /**
     * Set by each resume and cleared by each pause; the delayed pause check reads it to learn
     * whether a resume came in between.
     */
    private boolean mReceivedForeground;

    private Handler mHandler;
    private List<Listener> mListeners = new ArrayList<Listener>();

    /**
     * Seeded by init's isForeground argument, so a first resume with this already true reports no
     * foreground transition.
     */
    private boolean mForeground;

    private static final String TAG = "ActivityLifecycleMgr";

    /**
     * Interface for listening to activity lifecycle callbacks.
     * XoneService will dispatch all calls on its own thread.
     */
    public interface Listener {
        public void didEnterBackground();
        public void didEnterForeground();
        public void onPause(Activity activity);
        public void onResume(Activity activity);
    }

    private ActivityLifecycleManager() {
        // Bound to the main looper so the debounce check runs on the same thread as the lifecycle
        // callbacks that change these flags.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, with the JVM's class
     * initialization making creation thread-safe.
     */
    private static class SingletonHolder {
        private static ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();
    }
    
    public static ActivityLifecycleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addListener(Listener listener) {
        synchronized (this) {
            mListeners.add(listener);
        }
    }

    /**
     * A null application leaves the manager unregistered and the foreground state unchanged.
     */
    public void init(Application application, boolean isForeground) {
        if (application != null && !mInitialized) {
            application.registerActivityLifecycleCallbacks(this);
            mInitialized = true;
            mForeground = isForeground;
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ;// Nothing to do here.
    }

    public void onActivityDestroyed(Activity activity) {
        ;// Nothing to do here.
    }

    public void onActivityPaused(final Activity activity) {
        // Cleared so the delayed check below can tell whether a resume followed this pause.
        mReceivedForeground = false;

        // Listeners are iterated under the monitor so addListener and removeListener cannot change
        // the list mid-iteration.
        XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                synchronized (ActivityLifecycleManager.this) {
                    for (Listener listener: mListeners)
                        listener.onPause(activity);
                }
            }
        });

        // Debounce: only report the background transition if no activity
        // resumes within the configured wait.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                boolean leftForeground = false;
                
                // Pause then resume within the wait: the resume clears pending callbacks and sets
                // the flag, so nothing is reported. With no resume, leftForeground takes the old
                // state, so background is reported once even after several pauses.
                if (!mReceivedForeground) {
                    leftForeground = mForeground;
                    mForeground = false;
                }

                if (leftForeground) {
                    XoneService.runOnServiceThread(new Runnable() {
                        public void run() {
                            synchronized (ActivityLifecycleManager.this) {
                                for (Listener listener: mListeners)
                                    listener.didEnterBackground();
                            }
                            DebugLog.i(TAG, "Entered Background");
                        }
                    });
                }
            }
        }, ConfigManager.getInstance().activityLifecycleDebounceWaitMilliseconds);
    }
    
    public void onActivityResumed(final Activity activity) {
        mReceivedForeground = true;
        // A null token removes every pending callback on this handler, cancelling debounce checks
        // from all earlier pauses.
        mHandler.removeCallbacksAndMessages(null);

        XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                synchronized (ActivityLifecycleManager.this) {
                    for (Listener listener: mListeners)
                        listener.onResume(activity);
                }
            }
        });

        // Only a false-to-true change reports foreground, so moving between activities fires no
        // repeated events.
        boolean enteredForeground = false;
        if (!mForeground) {
            enteredForeground = true;
        }
        mForeground = true;

        if (enteredForeground) {
            XoneService.runOnServiceThread(new Runnable() {
                public void run() {
                    synchronized (ActivityLifecycleManager.this) {
                        for (Listener listener : mListeners)
                            listener.didEnterForeground();
                    }
                    DebugLog.i(TAG, "Entered Foreground");
                }
            });
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ;// Nothing to do here.
    }
    
    public void onActivityStarted(Activity activity) {
        ;// Nothing to do here.
    }

    public void onActivityStopped(Activity activity) {
        ;// Nothing to do here.
    }

    public void removeListener(Listener listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
    }
}
