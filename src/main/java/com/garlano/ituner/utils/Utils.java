/*
 * Gathers static helpers used across the app: toasts that may be raised from any thread, binding
 * an activity to MediaService, time and date text, localized network names, a one-time opt-in
 * dialog, an installed-package check, and file-name, accent and JSON text cleanup. Only
 * bindToService and unbindFromService work as a pair: the ServiceToken the first returns carries
 * the context and connection the second needs. The opt-in dialog relies on a stored boolean
 * preference to appear at most once.
 */
package com.garlano.ituner.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.pelvera.XoneManager;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Packages of the AppTurbo promotion app start with this.
     */
    private static final String APPTURBO_PACKAGE_PREFIX = "com.appturbo";

    /**
     * One binding of an activity to MediaService, given back to unbindFromService.
     */
    public static class ServiceToken {
        /**
         * The context that made the binding; unbindService must be called on this same context.
         */
        private final Context mContext;
        /**
         * The connection passed to bindService, kept so the identical object can be handed to
         * unbindService.
         */
        private final ServiceConnection mConnection;

        /**
         * Package-private, so tokens come only from bindToService.
         */
        ServiceToken(Context context, ServiceConnection connection) {
            mContext = context;
            mConnection = connection;
        }
    }

    private Utils() {
    }

    /**
     * Shorthand for a short toast, with the same thread handling as the three-argument form.
     */
    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Service and data code calls this off the main thread, so the toast is posted to it then.
     */
    public static void showToast(final Context context, final String text, final int duration) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        };
        // On the main thread the toast is shown at once; elsewhere it is queued on a main-looper
        // Handler, since a toast must be made on a thread with a looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * The fragment's activity, which the caller needs to be attached.
     */
    public static FragmentActivity requireActivity(Fragment fragment) {
        // getActivity is null before attach and after detach, so this fails loudly rather than
        // letting a null travel on.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            throw new IllegalStateException(fragment + " is not attached to an activity");
        }
        return activity;
    }

    /**
     * Example: 75 gives "1:15", 3675 gives "1:01:15".
     */
    public static String makeTimeString(Context context, long secs) {
        long hours = secs / 3600;
        if (hours > 0) {
            // Minutes are taken modulo 60 so whole hours are not counted twice: for 3675, 3675 /
            // 60 is 61 and 61 % 60 is 1, giving "01".
            return String.format(Locale.US, "%d:%02d:%02d", hours, (secs / 60) % 60, secs % 60);
        }
        // Here secs is below 3600, so secs / 60 is already under 60 and needs no modulo; the
        // context argument is not used.
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }

    /**
     * Name of a ConnectivityManager network type in the user's language.
     */
    public static String getLocalizedNetworkTypeName(Context context, int type) {
        // Any type not listed, such as TYPE_WIMAX, gets the generic "other" name.
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return context.getString(R.string.trans_network_type_wifi);
            case ConnectivityManager.TYPE_MOBILE:
                return context.getString(R.string.trans_network_type_mobile);
            case ConnectivityManager.TYPE_ETHERNET:
                return context.getString(R.string.trans_network_type_ethernet);
            case ConnectivityManager.TYPE_BLUETOOTH:
                return context.getString(R.string.trans_network_type_bluetooth);
            default:
                return context.getString(R.string.trans_network_type_other);
        }
    }

    /**
     * Starts MediaService and binds the activity to it; the binding keeps MediaService.sService
     * alive while the activity lives. Returns null when the service cannot be bound.
     */
    public static ServiceToken bindToService(Activity activity) {
        Intent intent = new Intent(activity, MediaService.class);
        // Starting the service as well as binding keeps it running once the last binding is
        // released, until it is stopped.
        activity.startService(intent);
        // The connection only logs; the binder it receives is not kept.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "MediaService connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "MediaService disconnected");
            }
        };
        // BIND_AUTO_CREATE creates the service if needed. On failure null is returned, but the
        // service was already started.
        if (activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(activity, connection);
        }
        return null;
    }

    /**
     * A null token is ignored, so callers can pass the result of a failed bind without checking.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.mContext.unbindService(token.mConnection);
        }
    }

    /**
     * Asks once whether the user wants the location tips, and enables or disables them.
     */
    public static void showYextOptinPopup(final Activity activity) {
        // The flag is set before the dialog shows, so a dismissal without choosing still counts as
        // asked and XoneManager is then neither enabled nor disabled.
        if (Preferences.getBooleanSetting(R.string.pref_key_other_yext_optin_shown, false)) {
            return;
        }
        Preferences.setBooleanSetting(R.string.pref_key_other_yext_optin_shown, true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.trans_yext_optin_title)
                .setMessage(R.string.trans_yext_optin_message)
                .setPositiveButton(R.string.trans_yext_optin_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XoneManager.enable(activity);
                    }
                })
                .setNegativeButton(R.string.trans_yext_optin_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XoneManager.disable(activity);
                    }
                })
                .show();
    }

    /**
     * The AppTurbo promotion unlocks the app for users who got it through the AppTurbo app, so
     * this asks the device whether that app is installed.
     */
    public static boolean isAppturboUnlockable(Context context) {
        // Scans every installed package on each call; any package whose name begins with the
        // prefix counts, e.g. "com.appturbo.x".
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (info.packageName.startsWith(APPTURBO_PACKAGE_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public static long getCurrentTimeInSeconds() {
        // Integer division truncates: 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000;
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * The server's date text, e.g. "2015-03-01T10:20:30+0000"; "" for no date.
     */
    public static String formatDateToServer(Date date) {
        if (date == null) {
            return "";
        }
        // A new formatter per call means none is shared between threads. It uses the device's
        // default time zone; "Z" writes the offset as "+0000", and Locale.UK keeps digits and
        // layout fixed.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(date);
    }

    /**
     * Makes a record name usable as a file name: characters that file systems refuse become "_".
     */
    public static String encodePathString(String name) {
        // Each forbidden character is replaced on its own, then the ends are trimmed: "AC/DC: Live
        // " becomes "AC_DC_ Live".
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String removeAccents(String text) {
        // NFD splits an accented letter into base letter plus combining mark, and \p{M} removes
        // the marks: "Café" becomes "Cafe".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * The text may wrap the JSON object (a graph object's toString), so each '{' is tried as its
     * start. Returns "" when no object holds the key.
     */
    public static String getJSONObjectValueString(String json, String key) {
        if (json != null) {
            // Every '{' is tried in order, so an object nested inside text that does not parse is
            // still reached; the first object that holds the key wins.
            for (int i = json.indexOf('{'); i >= 0; i = json.indexOf('{', i + 1)) {
                try {
                    // nextValue reads one value and ignores the rest of the substring, so text
                    // after the closing brace does no harm.
                    Object value = new JSONTokener(json.substring(i)).nextValue();
                    if (value instanceof JSONObject && ((JSONObject) value).has(key)) {
                        // optString turns a non-string value into text, e.g. the number 7 into
                        // "7".
                        return ((JSONObject) value).optString(key);
                    }
                } catch (Exception e) {
                    // not an object at this brace, try the next one
                }
            }
        }
        return "";
    }
}
