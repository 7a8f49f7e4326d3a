/*
 * Application subclass that sets up shared app state at startup and exposes it through the static
 * getInstance. onCreate runs a fixed order: publish the instance, record the package name, apply
 * preference defaults, start location, initialise VersionManager and then the libraries and
 * first-launch flags that depend on it, and finally swap the serif font. The instance lazily owns
 * one DatabaseHelper, which onTerminate closes, and tracks at most one no-network dialog. It also
 * holds a static typeface cache, package and version lookups, and helpers that open the main
 * screen or start the sync service.
 */
package com.garlano.ituner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlano.ituner.activities.DrawerMainActivity;
import com.garlano.ituner.activities.TabletMainActivity;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.data.api.APISyncService;
import com.garlano.ituner.data.database.DatabaseHelper;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.renvatec.beaudiencesdk.BeAudience;
import com.renvatec.beaudiencesdk.api.Environment;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.mopub.common.MoPub;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.HashMap;

public class MyApplication extends MultiDexApplication {

    /**
     * Static, so it is shared process-wide; putting an existing key replaces the earlier typeface,
     * and a missing key reads back as null.
     */
    private static final HashMap<String, Typeface> mFontCache = new HashMap<>();
    /**
     * Holds this default until onCreate replaces it with the running package's name.
     */
    public static String PACKAGE_NAME = "com.garlano.itunerfree";
    /**
     * Null until onCreate has run.
     */
    private static MyApplication sInstance;
    /**
     * Created on first getHelper call; destroyHelper closes it and clears it so the next getHelper
     * builds a fresh one.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Only the most recent dialog is tracked; showNoNetworkDialog dismisses the previous one
     * first.
     */
    private AlertDialog mNoNetworkDialog;
    private boolean mUserSkippedLogin;

    /**
     * The field is nulled after close so a later getHelper call never hands out a closed helper.
     */
    private void destroyHelper() {
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
            mDatabaseHelper = null;
        }
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    // Replaces one of Typeface's static default fonts via reflection with a font loaded from assets
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            // The name must match a static Typeface field, such as "SERIF" used in onCreate;
            // passing null to set works because the field is static.
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e("Can not set custom font", customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }

    public void addFontToCache(String key, Typeface typeface) {
        mFontCache.put(key, typeface);
    }

    public void dismissNoNetworkDialog() {
        if (mNoNetworkDialog != null) {
            // The field is cleared only when dismiss succeeds; if dismiss throws, the old
            // reference is kept.
            try {
                mNoNetworkDialog.dismiss();
                mNoNetworkDialog = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public Typeface getFontFromCache(String key) {
        return mFontCache.get(key);
    }

    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(this);
        }
        return mDatabaseHelper;
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(getApplicationContext());
    }

    public Bundle getMetadataBundle() {
        ApplicationInfo ai = null;
        try {
            // metaData can itself be null when the manifest declares no meta-data, so callers must
            // handle null in both cases.
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (ai != null) {
            return ai.metaData;
        } else {
            return null;
        }
    }

    public int getVersionCode() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 signals that the lookup failed.
            return 0;
        }
        return versionCode;
    }

    public String getVersionName() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string signals that the lookup failed.
            return "";
        }
        return versionName;
    }


    public void initializeDatabase() {
        getHelper().initializeDatabase();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable here.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isTablet() {
        // Decides whether finishAllWithoutLogin opens TabletMainActivity or DrawerMainActivity.
        return getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so getInstance returns this object for the rest of startup.
        sInstance = this;

        PACKAGE_NAME = getPackageName();

        // With readAgain false, defaults are written only if they have not been applied before, so
        // user-changed values survive.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        MytunerLocationManager.getInstance().start(this);

        // Must run before the isFree and store checks below, which read VersionManager state.
        // getInstance runs init on creation.
        VersionManager.getInstance();

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk(), new MoPub());

        // Load BeAudience
        if (VersionManager.getInstance().isFree()) {
            BeAudience.initialize(getApplicationContext(), "YOUR_BEAUDIENCE_APP_ID", Environment.PRODUCTION);
        }

        // Defaults to true on a fresh install; it is set false at the end, so this block runs only
        // once per app data.
        if (Preferences.getBooleanSetting(R.string.pref_key_is_first_launch, true)) {
            if (Utils.isAppturboUnlockable(this) && VersionManager.getInstance().isRadioFreeGooglePlayStore()) {
                Preferences.setBooleanSetting(R.string.pref_key_is_appturbo_install, true);
            }
            Preferences.setBooleanSetting(R.string.pref_key_is_first_launch, false);
        }
        final String REGULAR_FONT = "fonts/quicksandregular.ttf";
        // Replaces the static SERIF typeface, so later uses of the default serif font get the
        // bundled regular font.
        overrideFont(getApplicationContext(), "SERIF", REGULAR_FONT);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Location updates stop before the database helper is closed.
        MytunerLocationManager.getInstance().stop();

        destroyHelper();
    }

    public void showNoNetworkDialog(final Activity activity) {
        // Dismissing first keeps only one dialog on screen and in the field.
        dismissNoNetworkDialog();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // Not cancelable, so the user must choose Exit, which finishes the activity, or Settings.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(activity.getString(R.string.trans_no_network_dialog_title));
        dialogBuilder.setMessage(activity.getString(R.string.trans_no_network_dialog_message));
        dialogBuilder.setNegativeButton(activity.getString(R.string.trans_no_network_dialog_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        dialogBuilder.setPositiveButton(activity.getString(R.string.trans_no_network_dialog_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens wireless settings without dismissing the dialog, so it is still showing
                // when the user returns.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                activity.startActivity(intent);
            }
        });
        mNoNetworkDialog = dialogBuilder.create();
        mNoNetworkDialog.show();

        // Reported after show, so it counts each time the dialog is displayed.
        AnalyticsManager.getInstance().reportEvent("SAW_NO_NETWORK_DIALOG", "", "", 0L);
    }

    public void setUserSkippedLogin(boolean userSkippedLogin) {
        mUserSkippedLogin = userSkippedLogin;
    }

    /**
     * Leaves the login flow without a login: the screens of the task close and the main screen
     * opens.
     */
    public void finishAllWithoutLogin() {
        // The flag is set before the main screen starts.
        setUserSkippedLogin(true);
        Intent intent = new Intent(this, isTablet() ? TabletMainActivity.class : DrawerMainActivity.class);
        // NEW_TASK is needed because this starts from the application context, and CLEAR_TASK
        // removes the login screens already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void startUpdateService() {
        // Each call delivers a new start intent to the service.
        startService(new Intent(this, APISyncService.class));
    }

}
