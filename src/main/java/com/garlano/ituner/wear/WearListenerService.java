/*
 * Handles messages from the watch, dispatching on the message path with a case-insensitive match.
 * A request for radios starts a favourites sync, whose lists reach the watch as data items rather
 * than as a reply. Other paths open the app, start a radio by id, send a play or stop command to
 * MediaService through intents, or forward a crash from the watch to Crashlytics together with the
 * watch's device details.
 */
package com.garlano.ituner.wear;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class WearListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        if ("/MESSAGE/REQUESTAPPS/".equalsIgnoreCase(messageEvent.getPath())) {
            WearConnectionManager.getInstance().syncFavorites();
        } else if ("/MESSAGE/OPENAPP/".equalsIgnoreCase(messageEvent.getPath())) {
            PackageManager manager = getPackageManager();
            // The launch intent for MyApplication.PACKAGE_NAME is started only when some activity
            // resolves it.
            Intent intent = manager.getLaunchIntentForPackage(MyApplication.PACKAGE_NAME);

            if (intent.resolveActivity(manager) != null)
                startActivity(intent);

        } else if ("/MESSAGE/STARTRADIO/".equalsIgnoreCase(messageEvent.getPath())) {
            Log.e(WearListenerService.class.getSimpleName(), new String(messageEvent.getData()));
            // The payload is the radio id as text bytes, decoded with the platform default
            // charset.
            String radioId = new String(messageEvent.getData());

            try {
                // A payload that is not a number is printed and then ignored, so no radio starts.
                long id = Long.parseLong(radioId);

                Intent mediaServiceIntent = new Intent(MyApplication.getInstance().getApplicationContext(), MediaService.class);
                mediaServiceIntent.setAction("NOTIFICATION_COMMAND");
                mediaServiceIntent.putExtra("NOTIFICATION_COMMAND", "INTENT_RADIO");
                // The cast keeps only the low 32 bits of the parsed long.
                mediaServiceIntent.putExtra("intent_radio_id", (int) id);
                MyApplication.getInstance().getApplicationContext().startService(mediaServiceIntent);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if ("/MESSAGE/STARTPLAYING/".equalsIgnoreCase(messageEvent.getPath())) {
            // Start and stop both send the same PLAY_STOP command, the same one the widget's play
            // button sends.
            Intent mediaServiceIntent = new Intent(MyApplication.getInstance().getApplicationContext(), MediaService.class);
            mediaServiceIntent.setAction("NOTIFICATION_COMMAND");
            mediaServiceIntent.putExtra("NOTIFICATION_COMMAND", "PLAY_STOP");
            MyApplication.getInstance().getApplicationContext().startService(mediaServiceIntent);

        } else if ("/MESSAGE/STOPPLAYING/".equalsIgnoreCase(messageEvent.getPath())) {
            Intent mediaServiceIntent = new Intent(MyApplication.getInstance().getApplicationContext(), MediaService.class);
            mediaServiceIntent.setAction("NOTIFICATION_COMMAND");
            mediaServiceIntent.putExtra("NOTIFICATION_COMMAND", "PLAY_STOP");
            MyApplication.getInstance().getApplicationContext().startService(mediaServiceIntent);

        } else if ("/MESSAGE/ERROR/".equalsIgnoreCase(messageEvent.getPath())) {
            // The payload is a DataMap whose "exception" entry holds a Java-serialized Throwable,
            // next to build fields describing the watch.
            DataMap map = DataMap.fromByteArray(messageEvent.getData());

            ByteArrayInputStream stream = new ByteArrayInputStream(map.getByteArray("exception"));

            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(stream);
                Throwable e = (Throwable) ois.readObject();

                // The keys are set before logException so that the report carries them.
                Crashlytics.setBool("wear_exception", true);
                Crashlytics.setString("board", map.getString("board"));
                Crashlytics.setString("fingerprint", map.getString("fingerprint"));
                Crashlytics.setString("model", map.getString("model"));
                Crashlytics.setString("manufacturer", map.getString("manufacturer"));
                Crashlytics.setString("product", map.getString("product"));

                Crashlytics.logException(e);
            } catch (IOException e) {
                // On a read failure the trace is printed and nothing is reported.
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
