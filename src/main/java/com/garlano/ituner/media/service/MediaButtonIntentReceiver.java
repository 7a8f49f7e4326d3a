/*
 * Maps media-button broadcasts onto the running MediaService read from the static
 * MediaService.sService field; when that field is null the broadcast is logged and dropped. Only
 * key-down events act, so each press triggers once rather than again on release. Stop, pause, play
 * and the play/pause toggle decide by whether the service is playing or loading. Next and previous
 * ask the current Playable for a neighbour and open it, or otherwise send an app-local broadcast.
 */
package com.garlano.ituner.media.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.Playable;

/**
 * Controls playback from headset and media button key events.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        MediaService service = MediaService.sService;
        if (service == null) {
            Log.e(getClass().getName(), "MediaButtonIntentReceiver service == null");
            return;
        }

        if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            // A media-button intent without a key event is logged and ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                Log.e(getClass().getName(), "MediaButtonIntentReceiver event == null");
                return;
            }
            int keycode = event.getKeyCode();
            int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                Log.e(getClass().getName(), "MediaButtonIntentReceiver event keycode: " + keycode);
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        // A loading stream counts as active, so stop is also sent while a stream
                        // has not started playing yet; every stop in this receiver passes false.
                        if (service.isPlaying() || service.isLoading()) {
                            service.stop(false);
                        }
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    // The headset hook behaves exactly like play/pause: an active or loading
                    // service is stopped, otherwise the current playable is started.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (service.isPlaying() || service.isLoading()) {
                            service.stop(false);
                        } else {
                            service.playCurrentPlayable();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        // Play is ignored while playing or loading, so repeated presses do not
                        // call playCurrentPlayable again.
                        if ( ! (service.isPlaying() || service.isLoading())) {
                            service.playCurrentPlayable();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (service.isPlaying() || service.isLoading()) {
                            service.stop(false);
                        }
                        break;
                    // The braces give each case its own scope, so currentPlayable can be declared
                    // in both the next and previous cases.
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        Playable nextPlayable = null;
                        Playable currentPlayable = service.getCurrentPlayable();
                        if (currentPlayable != null) {
                            nextPlayable = currentPlayable.getNextPlayable();
                        }
                        // A null result here covers both a missing current playable and one with
                        // no next item.
                        if (nextPlayable != null) {
                            service.open(nextPlayable);
                        } else {
                            // Without a next item the request goes out as an app-local broadcast
                            // instead, for any receiver registered on the local broadcast manager.
                            Intent playNextBroadcastIntent = new Intent("com.garlano.ituner.BROADCAST_CAR_PLAY_NEXT");
                            MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(playNextBroadcastIntent);
                        }
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        Playable prevPlayable = null;
                        Playable currentPlayable = service.getCurrentPlayable();
                        if (currentPlayable != null) {
                            prevPlayable = currentPlayable.getPreviousPlayable();
                        }
                        if (prevPlayable != null) {
                            service.open(prevPlayable);
                        } else {
                            // Same fallback as for next, using the previous-item action.
                            Intent playPrevBroadcastIntent = new Intent("com.garlano.ituner.BROADCAST_CAR_PLAY_PREV");
                            MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(playPrevBroadcastIntent);
                        }
                        break;
                    }
                }
            }
        }
    }
}
