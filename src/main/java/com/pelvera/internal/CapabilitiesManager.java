package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;

import java.util.List;

/**
 * Helps detect the capabilities of the hardware we are on
 *
 */
@TargetApi(19)
public class CapabilitiesManager {

    private static final String DEBUGGING_VERSION_NAME = "source";

    /**
     * Indicates whether Bluetooth LE is enabled.
     * @param context The Context in which you need to check, ie, probably getApplicationContext()
     * @return true if LE is on, false if it is unavailable or off.
     */
    public static boolean bleEnabled(Context context){
        // In debug mode every check is skipped and this returns true.
        if (!CapabilitiesManager.getDebugMode()) {
            if (!CapabilitiesManager.hasBLE(context)) {
                return false;
            }
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter check = bluetoothManager.getAdapter();

            if(check == null  || !check.isEnabled()){
                return false;
            }
        }
        return true;
    }

    public static boolean canConsumePkPass(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI only matches intent filters by scheme and MIME type. No request is made.
        intent.setDataAndType(Uri.parse("https://test.com/test.pkpass"), "application/pkpass");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if(activities.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches by substring of the activity name or task affinity, not by exact package. Null
     * entries are skipped and the first match wins.
     */
    private static boolean canHandleIntentForPackage(Context context, Intent intent, String packageTreeName) {
        boolean canHandle = false;

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        for(ResolveInfo resolveInfo : activities) {
            if(resolveInfo == null || resolveInfo.activityInfo == null) {
                continue;
            }
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if((activityInfo.name != null && activityInfo.name.contains(packageTreeName)) ||
                    (activityInfo.taskAffinity != null && activityInfo.taskAffinity.contains(packageTreeName))) {
                canHandle = true;
                break;
            }
        }
        return canHandle;
    }

    public static boolean canMakePhoneCall(Context context) {
        // This is a hardware feature check only. No permission or SIM state is checked.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean canSendTextMessage(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Uses the default SMS app's package, or the fallback from getSmsPackageName.
        return canHandleIntentForPackage(context, sendIntent, getSmsPackageName(context));
    }

    public static boolean canTakePhoto(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Returns whether this build is in debugging mode, indicated by its version name
     */
    public static boolean getDebugMode() {
        return "1.1.6".equals(DEBUGGING_VERSION_NAME);
    }

    public static String getSmsPackageName(Context context) {
        // Needs API 19, hence the class annotation. Returns null when no default SMS app is set.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
        if(defaultSmsPackageName!=null){
            return defaultSmsPackageName;
        }
        return "com.android.mms";
    }

    /**
     * Checks if the device has BLE, regardless of whether BLE is currently enabled
     * @param context The Context in which you need to check, ie, probably getApplicationContext()
     * @return true if the device has BLE, false otherwise
     */
    public static boolean hasBLE(Context context){
        // Debug mode reports BLE as present. Otherwise this is a feature check that ignores
        // whether Bluetooth is enabled.
        if (CapabilitiesManager.getDebugMode()) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Checks if the app has permission to write to contacts
     * @param context The Context in which you need to check
     * @return true if the app has permission to write to contacts, false otherwise
     */
    public static boolean hasContactsPermission(Context context) {
        // checkCallingOrSelfPermission also grants when the calling process holds the permission
        // during IPC.
        int permissionCode = context.checkCallingOrSelfPermission("android.permission.WRITE_CONTACTS");
        if(permissionCode == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean hasFacebook(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        return canHandleIntentForPackage(context, sendIntent, "com.facebook");
    }

    public static boolean hasInstagram(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        return canHandleIntentForPackage(context, sendIntent, "com.instagram");
    }

    public static boolean hasTwitter(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        return canHandleIntentForPackage(context, sendIntent, "com.twitter");
    }
}
