/*
 * The stand-in watch (a device that can't be had here), in process: it keeps the data items the phone
 * put (the latest per path) and sends messages to the app's WearableListenerService, found through
 * its BIND_LISTENER intent filter in the manifest and created for each message like a bound service.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInWatch {
    private static final Map<String, byte[]> sDataItems = new HashMap<>();

    private StandInWatch() {
    }

    static synchronized void receive(PutDataRequest request) {
        sDataItems.put(request.getPath(), request.getData());
    }

    /** The data item last put for a path, or null. */
    public static synchronized DataMap getDataItem(String path) {
        byte[] data = sDataItems.get(path);
        return data == null ? null : DataMap.fromByteArray(data);
    }

    /** Sends a message to the app; false when it has no listener service. */
    public static boolean sendMessage(Context context, String path, byte[] data) throws Exception {
        Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        // The service is built by reflection and run on the calling thread, with attach, onCreate,
        // onMessageReceived and onDestroy called directly. The library has the system bind the
        // service and delivers messages on a background thread.
        WearableListenerService service = (WearableListenerService) Class.forName(services.get(0).serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        service.attach(context.getApplicationContext());
        service.onCreate();
        try {
            service.onMessageReceived(new MessageEvent(path, data));
        } finally {
            service.onDestroy();
        }
        return true;
    }
}
