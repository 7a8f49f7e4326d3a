/*
 * Drives playback on a cast receiver while keeping the callback shape of a local media player, so
 * callers can treat the receiver like a player. setDataSource creates the local player and sends
 * the load command only once that player prepares; start, stop, seek and reset then send further
 * commands, each with a rising request id. The position is not read from the receiver but
 * estimated from wall-clock time since the last start or seek. Every listener callback passes null
 * for the player argument.
 */
package com.garlano.ituner.media;

import android.util.Log;

import com.garlano.ituner.data.objects.Playable;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Plays a URL on the cast receiver through the media namespace (LOAD, PLAY, SEEK, STOP). A muted
 * local FFmpeg player reads the same URL for the stream metadata and for recording; the receiver is
 * told to load once that player has prepared the source, so a URL that can't be read fails here and
 * the next candidate is tried.
 */
public class ChromecastMediaPlayer {

    /**
     * Every call from this class passes null as mp, so implementations must not dereference it.
     */
    public interface MediaPlayerListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
        void onCompletion(MediaPlayer mp);
        boolean onError(MediaPlayer mp, int what, int extra);
        void onInfo(MediaPlayer mp, int what, int extra);
        void onPrepared(MediaPlayer mp);
        void onSeekComplete(MediaPlayer mp);
    }

    private static final String TAG = ChromecastMediaPlayer.class.getSimpleName();
    private static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";

    /**
     * Static and incremented before each send, so the first message carries id 1 and ids keep
     * rising across all instances.
     */
    private static int sRequestId;

    private FFmpegMediaPlayer mPlayer;
    private MediaPlayerListener mListener;
    private boolean mPlaying;
    /**
     * Wall-clock time of the last start or seek; together with mPosition it gives the estimated
     * position.
     */
    private long mStartedAt;
    /**
     * Milliseconds played up to the last stop or seek.
     */
    private int mPosition;

    public void setMediaListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setDataSource(final GoogleApiClient googleApiClient, final String path, final Playable playable) {
        // Each call replaces mPlayer with a new player; the previous one is released only by
        // reset.
        mPlayer = new FFmpegMediaPlayer();
        mPlayer.setVolume(0f, 0f);
        mPlayer.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(FFmpegMediaPlayer mp) {
                try {
                    // A seekable playable loads as BUFFERED and anything else as LIVE; the
                    // metadata carries the selected title and a single image URL.
                    JSONObject media = new JSONObject()
                            .put("contentId", path)
                            .put("contentType", "audio/mpeg")
                            .put("streamType", playable.isSeekable() ? "BUFFERED" : "LIVE")
                            .put("metadata", new JSONObject().put("metadataType", 0)
                                    .put("title", playable.getTitle(true).toString())
                                    .put("images", new org.json.JSONArray().put(new JSONObject().put("url", playable.getImageURL()))));
                    // With autoplay false the receiver loads but waits for the PLAY that start
                    // sends; passing true makes a successful send call onPrepared, so the listener
                    // hears of readiness only after the receiver accepts this LOAD.
                    send(googleApiClient, new JSONObject().put("type", "LOAD").put("media", media).put("autoplay", false), true);
                } catch (JSONException e) {
                    // A failure to build the JSON is reported the same way as a failed send.
                    fail();
                }
            }
        });
        mPlayer.setOnCompletionListener(new FFmpegMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(FFmpegMediaPlayer mp) {
                // The local player reaching its end is taken as the end of playback on the
                // receiver.
                mPlaying = false;
                if (mListener != null) {
                    mListener.onCompletion(null);
                }
            }
        });
        mPlayer.setOnErrorListener(new FFmpegMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
                // Returns the listener's answer, or false when there is no listener.
                return mListener != null && mListener.onError(null, what, extra);
            }
        });
        mPlayer.setOnInfoListener(new FFmpegMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(FFmpegMediaPlayer mp, int what, int extra) {
                if (mListener != null) {
                    mListener.onInfo(null, what, extra);
                }
                // Info is only passed on and never marked as handled.
                return false;
            }
        });
        mPlayer.setOnBufferingUpdateListener(new FFmpegMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
                if (mListener != null) {
                    mListener.onBufferingUpdate(null, percent);
                }
            }
        });
        // A failure here is only logged and no listener is called, so the caller gets neither
        // prepared nor error for this source.
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "setDataSource failed", e);
        }
    }

    private void send(GoogleApiClient googleApiClient, JSONObject message, final boolean reportPrepared) {
        try {
            // requestId is written into the caller's message object, changing it in place.
            message.put("requestId", ++sRequestId);
            // The result arrives asynchronously: any non-success status calls fail(), and only a
            // LOAD send reports onPrepared.
            Cast.CastApi.sendMessage(googleApiClient, MEDIA_NAMESPACE, message.toString())
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (!status.isSuccess()) {
                                fail();
                            } else if (reportPrepared && mListener != null) {
                                mListener.onPrepared(null);
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while sending also end in fail().
            Log.e(TAG, "sending " + message + " failed", e);
            fail();
        }
    }

    /**
     * Like android.media.MediaPlayer: an error the listener does not handle ends in completion.
     */
    private void fail() {
        mPlaying = false;
        // The listener is copied to a local so that both calls reach the same listener, even if
        // onError clears or replaces mListener.
        MediaPlayerListener listener = mListener;
        // Completion follows only when the listener returns false; with no listener nothing is
        // reported.
        if (listener != null && !listener.onError(null, FFmpegMediaPlayer.MEDIA_ERROR_UNKNOWN, 0)) {
            listener.onCompletion(null);
        }
    }

    public void start(GoogleApiClient googleApiClient) {
        if (mPlayer != null) {
            // The local player starts as well, so metadata and recording follow the same stream.
            mPlayer.start();
        }
        send(googleApiClient, new JSONObject(), "PLAY");
        // mPosition is kept, so after a stop at 5000 ms, a new start counts on from 5000; the
        // clock starts when PLAY is sent, not when the receiver confirms it.
        mStartedAt = System.currentTimeMillis();
        mPlaying = true;
    }

    public void stop(GoogleApiClient googleApiClient) {
        // The position is read while mPlaying is still true, so the elapsed time is folded into
        // mPosition before the clock stops: started with mPosition 0 and stopped 3000 ms later
        // leaves mPosition 3000.
        mPosition = getCurrentPosition();
        mPlaying = false;
        send(googleApiClient, new JSONObject(), "STOP");
    }

    /**
     * Stops the receiver and the local player; nothing of this source is reported any more.
     */
    public void reset(GoogleApiClient googleApiClient) {
        // Clearing the listener before the STOP send means even a failed STOP calls no callback,
        // because fail() finds no listener.
        mListener = null;
        // STOP goes out only with a client and while playing, so a reset after stop or before
        // start sends nothing to the receiver.
        if (googleApiClient != null && mPlaying) {
            send(googleApiClient, new JSONObject(), "STOP");
        }
        mPlaying = false;
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    public void seekTo(GoogleApiClient googleApiClient, int msec) {
        try {
            // The receiver takes seconds, so msec 90500 is sent as currentTime 90.5.
            send(googleApiClient, new JSONObject().put("currentTime", msec / 1000.0), "SEEK");
        } catch (JSONException e) {
            return;
        }
        // Position and onSeekComplete are updated at once, without waiting for the receiver;
        // restarting the clock while not playing has no effect until start resets it.
        mPosition = msec;
        mStartedAt = System.currentTimeMillis();
        if (mListener != null) {
            mListener.onSeekComplete(null);
        }
    }

    /**
     * The overload for commands other than LOAD: it sets the type and never reports onPrepared.
     */
    private void send(GoogleApiClient googleApiClient, JSONObject message, String type) {
        try {
            send(googleApiClient, message.put("type", type), false);
        } catch (JSONException e) {
            Log.e(TAG, type, e);
        }
    }

    public int getCurrentPosition() {
        // With mPosition 10000 and playback started 2500 ms ago this gives 12500; when not playing
        // it is just mPosition.
        return (int) (mPosition + (mPlaying ? System.currentTimeMillis() - mStartedAt : 0));
    }

    public int getDuration() {
        // Taken from the local player; -1 before any source is set.
        return mPlayer != null ? mPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isRecording() {
        return mPlayer != null && mPlayer.isRecording();
    }

    public FFmpegMediaPlayer getPlayer() {
        return mPlayer;
    }

    public String startRecording(String name) {
        // null when there is no player; otherwise whatever the local player's startRecording
        // returns for the given name.
        return mPlayer != null ? mPlayer.startRecording("mytuner", name) : null;
    }

    public void stopRecording() {
        if (mPlayer != null) {
            mPlayer.stopRecording();
        }
    }
}
