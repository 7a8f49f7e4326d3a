package com.pelvera.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.LocationContext;
import com.pelvera.XoneListener;
import com.pelvera.XoneManager;
import com.pelvera.XoneTip;
import com.pelvera.XoneTipStyle;
import com.pelvera.annotations.DisableTips;
import com.pelvera.annotations.TipBackgroundColor;
import com.pelvera.annotations.TipLocationNameColor;
import com.pelvera.annotations.TipOffset;
import com.pelvera.annotations.TipShowFromBottom;
import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p> 
 * Shows a XoneTip in the current activity when the user enters a Xone
 * location and hides it when the user exits. The tip style can be
 * configured globally, per activity, or through annotations, and
 * activities or packages can be disabled.
 */
class AutoTipper implements XoneListener {
    /**
     * Keyed by exact class, so a subclass does not inherit a style configured for its parent.
     */
    private Map<Class<? extends Activity>, XoneTipStyle> mActivityTipStyles;
    private Set<Class<? extends Activity>> mDisabledActivities;
    private Set<String> mDisabledPackages;

    private XoneTipStyle mGlobalStyle = null;
    private XoneTip.XoneTipListener mTipListener = null;
    private Activity mCurrentActivity = null;
    private XoneTip mCurrentTip = null;

    private static final String TAG = "AutoTipper";

    /**
     * <p> Initialize the AutoTipper.
     */
    public AutoTipper(Activity activity, XoneTipStyle style, XoneTip.XoneTipListener listener) {
        mActivityTipStyles = new HashMap<Class<? extends Activity>, XoneTipStyle>();
        mDisabledActivities = new HashSet<Class<? extends Activity>>();
        mDisabledPackages = new HashSet<String>();

        // Disable listing activities and common ad packages.
        disableActivity(ListingActivity.class);
        // Each entry also covers its subpackages, for example "com.flurry.sdk", but not
        // "com.flurryx".
        disablePackage("com.airpush");
        disablePackage("com.apptracker");
        disablePackage("com.appsflyer");
        disablePackage("com.facebook.ads");
        disablePackage("com.fiksu");
        disablePackage("com.flurry");
        disablePackage("com.google.android.gms.ads");
        disablePackage("com.greystripe");
        disablePackage("com.inmobi");
        disablePackage("com.jirbo.adcolony");
        disablePackage("com.millennialmedia");
        disablePackage("com.moolah");
        disablePackage("com.mopub");
        disablePackage("com.nativex");
        disablePackage("com.phunware");
        disablePackage("com.tapjoy");
        disablePackage("com.vervewireless.advert");
        disablePackage("com.vungle");

        // configure() runs before the lifecycle listener is added, so style and listener are in
        // place before any callback.
        mCurrentActivity = activity;
        configure(style, listener);

        // Listen to activities with the ActivityLifecycleManager.
        ActivityLifecycleManager.getInstance().addListener(
                new ActivityLifecycleManager.Listener() {
                    public void didEnterBackground() {}
                    public void didEnterForeground() {}
            
                    public void onPause(Activity activity) {
                        DebugLog.i(TAG, "Pausing activity " + activity.getLocalClassName());
                        activityPaused(activity);
                    }

                    public void onResume(Activity activity) {
                        DebugLog.i(TAG, "Resuming activity " + activity.getLocalClassName());
                        activityResumed(activity);
                    }
                });
        
        // The activity is already resumed at this point, so simulate an
        // activityResumed() call for it on the service thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                XoneService.runOnServiceThread(new Runnable() {
                    public void run() {
                        activityResumed(activity);
                    }
                });
            }
        });
    }

    /**
     * Called when an activity is paused.
     *
     * @param activity The activity that's paused.
     */
    private void activityPaused(Activity activity) {
        // Any showing tip stays attached. The next activityResumed dismisses it, while showTip and
        // hideTip do nothing until then.
        mCurrentActivity = null;
    }
    
    /**
     * Called when an activity is resumed.
     *
     * @param activity The activity that's resumed.
     */
    private void activityResumed(Activity activity) {
        mCurrentActivity = activity;

        // Drops any tip left from the paused activity, then reshows the current location without
        // animation.
        hideTip(false);

        LocationContext context = XoneManager.getCurrentContext();
        if (mCurrentTip == null && context != null) {
            showTip(false, context);
        }
    }

    /**
     * Get the style for an activity
     *
     * @param activityClass The class of the activity style to grab.
     * @return The style for the activity, or null if it is disabled.
     */
    private XoneTipStyle getStyle(Class<? extends Activity> activityClass) {
        // The disabled check comes first, so configureActivity cannot re-enable a disabled
        // activity.
        if (isDisabled(activityClass))
            return null;

        // Have we configured this activity?
        if (mActivityTipStyles.get(activityClass) != null)
            return mActivityTipStyles.get(activityClass);

        // Else, get the annotations for the activity.
        XoneTipStyle.Builder b = getGlobalStyle().toBuilder();

        TipOffset offset = activityClass.getAnnotation(TipOffset.class);
        if (offset != null)
            b.setOffset(offset.value());        

        TipLocationNameColor textColor = activityClass.getAnnotation(TipLocationNameColor.class);
        if (textColor != null)
            b.setLocationNameColor(textColor.value());
        
        TipShowFromBottom showFromBottom = activityClass.getAnnotation(TipShowFromBottom.class);
        if (showFromBottom != null)
            b.setShowFromBottom(showFromBottom.value());

        TipBackgroundColor bgColor = activityClass.getAnnotation(TipBackgroundColor.class);
        if (bgColor != null)
            b.setBackgroundColor(bgColor.value());

        return b.build();
    }

    /**
     * Hide a tip from an activity.
     *
     * @param animate True to hide with an animation, else false to just
     * remove the tip.
     */
    private void hideTip(boolean animate) {
        if (mCurrentActivity == null || mCurrentTip == null)
            return;

        mCurrentTip.dismiss(animate);
        mCurrentTip = null;
    }

    /**
     * Check if an activity is disabled. An activity is disabled if it's
     * an exact match to one of the disabled activities, if it belongs to
     * a disabled package, or if it is annotated with {@link DisableTips}.
     *
     * @param activityClass The class of the activity to check.
     */
    private boolean isDisabled(Class<? extends Activity> activityClass) {
        if (mDisabledActivities.contains(activityClass))
            return true;

        String packageName = activityClass.getPackage().getName();

        // An exact package match is checked first; the loop below handles subpackages.
        if (mDisabledPackages.contains(packageName))
            return true;

        for (String disabledPackageName : mDisabledPackages) {
            if (packageName.startsWith(disabledPackageName + "."))
                return true;
        }

        DisableTips disableTips = activityClass.getAnnotation(DisableTips.class);
        // A DisableTips annotation whose value is false leaves tips enabled.
        if (disableTips != null && disableTips.value())
            return true;

        return false;
    }
    
    /**
     * Show a tip in the current activity.
     *
     * @param animate True to show with an animation, else false to instantly
     * add the tip.
     * @param context The context to generate the tip for.
     */
    private void showTip(boolean animate, LocationContext context) {
        // A location the user dismissed is never shown again, not even on resume.
        if (mCurrentActivity == null || context == null || context.getDismissedByUser())
            return;

        XoneTipStyle style = getStyle(mCurrentActivity.getClass());
        if (style == null)
            return;

        mCurrentTip = new XoneTip(mCurrentActivity, context, style);
        mCurrentTip.show(animate, mTipListener);
    }

    /**
     * Configure the AutoTipper.
     *
     * @param style Style options for the tip.
     * @see {@link XoneTipStyle.Builder}.
     * @param listener Listener passed to each shown tip.
     */
    public void configure(XoneTipStyle style, XoneTip.XoneTipListener listener) {
        // Passing null makes getGlobalStyle fall back to defaults. Tips already showing keep their
        // style.
        mGlobalStyle = style;
        mTipListener = listener;
    }
    
    /**
     * Configure an individual activity. These options will override the
     * global style and any 'Tip' annotations.
     *
     * @param activityClass The class of the activity to configure.
     * @param style <p> Style options for the tip.
     * <p> Pass a null value to remove any local configuration for this
     * activity.
     * @see {@link XoneTipStyle.Builder}.
     */
    public void configureActivity(Class<? extends Activity> activityClass, XoneTipStyle style) {
        if (style == null) {
            mActivityTipStyles.remove(activityClass);
        } else {
            mActivityTipStyles.put(activityClass, style);
        }
    }
    
    /**
     * Disable an activity from having any tip.
     *
     * @param activityClass The class of the activity to disable.
     */
    public void disableActivity(Class<? extends Activity> activityClass) {
        this.mDisabledActivities.add(activityClass);
    }

    /**
     * Disable a package from having a tip.
     *
     * @param packageName The name of the package to disable. Subpackages
     * are automatically disabled.
     */
    public void disablePackage(String packageName) {
        this.mDisabledPackages.add(packageName);
    }

    /**
     * Get the tip style for the current global configuration, or a default
     * style if none is configured.
     */
    public XoneTipStyle getGlobalStyle() {
        if (mGlobalStyle == null) {
            // A fresh default style is built on every call rather than cached.
            return XoneTipStyle.newBuilder().build();
        }
        return mGlobalStyle;
    }

    /**
     * Called when the user has entered a Xone location. If we are
     * configured, then we display a tip.
     *
     * @param context The context of the location the user entered.
     */
    public void onEnteredXoneLocation(LocationContext context) {
        DebugLog.i(TAG, "Entered Xone location " + (context == null ? "(null)" : context.getLocationName()));
        // Animates the tip in, unlike the instant reshow on resume.
        showTip(true, context);
    }

    /**
     * Called when the user has exited a Xone location. If we are
     * configured, then we hide any showing tip.
     *
     * @param context The context of the location the user exited.
     */
    public void onExitedXoneLocation(LocationContext context) {
        DebugLog.i(TAG, "Exited Xone location " + (context == null ? "(null)" : context.getLocationName()));
        // Does nothing if no tip is showing or the activity is paused.
        hideTip(true);
    }
}
