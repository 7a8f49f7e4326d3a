/*
 * Wrapper that puts FFmpegMediaPlayer, the platform android.media.MediaPlayer or a
 * ChromecastMediaPlayer behind one API and one listener. setDataSource(String, Playable) picks the
 * backend: the cast player when ChromecastManager has an API client, otherwise the platform player
 * for seekable sources and FFmpeg for the rest. The descriptor overload chooses between the two
 * local players only. Previous local players are released first. Adapter fields relay each
 * backend's callbacks to the single MediaPlayerListener, always passing this wrapper. Queries try
 * FFmpeg, then platform, then cast and return -1, false or null when none exists. Control calls
 * act on every backend that is present.
 */
package com.garlano.ituner.media;

import android.util.Log;

import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.data.objects.Playable;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.IOException;

import wseemann.media.FFmpegMediaPlayer;

public class MediaPlayer {

    /**
     * Single listener for all backends; every callback receives this wrapper, never the underlying
     * player.
     */
    public interface MediaPlayerListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
        void onCompletion(MediaPlayer mp);
        void onError(MediaPlayer mp, int what, int extra);
        void onPrepared(MediaPlayer mp);
        void onSeekComplete(MediaPlayer mp);
        void onInfo(MediaPlayer mediaPlayer, int what, int extra);
    }

    /**
     * After setDataSource(String, Playable), at most one of these three is non-null. The
     * descriptor overload leaves any existing cast player in place, so a local player and a cast
     * player can coexist.
     */
    private FFmpegMediaPlayer mFfmpegMediaPlayer;
    private android.media.MediaPlayer mNativeMediaPlayer;
    private ChromecastMediaPlayer mChromecastMediaPlayer;

    /**
     * Set true only by the two local prepared callbacks and cleared only in stop(); release(),
     * reset() and setDataSource leave it as it is.
     */
    private boolean mInitialized = false;

    /**
     * May be null; every relay checks it at callback time, so it can be set or replaced at any
     * point.
     */
    private MediaPlayerListener mListener;

    // Ffmpeg media player listeners.

    private FFmpegMediaPlayer.OnPreparedListener mOnPreparedListener = new FFmpegMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(FFmpegMediaPlayer mediaPlayer) {
            // Set before notifying, so a listener that checks isInitialized() inside onPrepared
            // already sees true.
            mInitialized = true;

            if (mListener != null) {
                mListener.onPrepared(MediaPlayer.this);
            }
        }
    };

    private FFmpegMediaPlayer.OnCompletionListener mOnCompletionListener = new FFmpegMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(FFmpegMediaPlayer mediaPlayer) {
            if (mListener != null) {
                mListener.onCompletion(MediaPlayer.this);
            }
        }
    };

    private FFmpegMediaPlayer.OnErrorListener mOnErrorListener = new FFmpegMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(FFmpegMediaPlayer mediaPlayer, int what, int extra) {
            if (mListener != null) {
                mListener.onError(MediaPlayer.this, what, extra);
            }

            // The error is relayed but reported as not handled back to FFmpeg.
            return false;
        }
    };

    private FFmpegMediaPlayer.OnInfoListener mOnInfoListener = new FFmpegMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(FFmpegMediaPlayer mediaPlayer, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(MediaPlayer.this, what, extra);
            }

            return false;
        }
    };

    private FFmpegMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new FFmpegMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(FFmpegMediaPlayer mediaPlayer, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        }
    };

    private FFmpegMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new FFmpegMediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(FFmpegMediaPlayer mediaPlayer) {
            if (mListener != null) {
                mListener.onSeekComplete(MediaPlayer.this);
            }
        }
    };

    // Native media player listeners.

    private android.media.MediaPlayer.OnPreparedListener mNativeOnPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(android.media.MediaPlayer mediaPlayer) {
            // Same ordering as the FFmpeg callback: the flag is set before the listener runs.
            mInitialized = true;

            if (mListener != null) {
                mListener.onPrepared(MediaPlayer.this);
            }
        }
    };

    private android.media.MediaPlayer.OnCompletionListener mNativeOnCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(android.media.MediaPlayer mediaPlayer) {
            if (mListener != null) {
                mListener.onCompletion(MediaPlayer.this);
            }
        }
    };

    private android.media.MediaPlayer.OnErrorListener mNativeOnErrorListener = new android.media.MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(android.media.MediaPlayer mediaPlayer, int what, int extra) {
            if (mListener != null) {
                mListener.onError(MediaPlayer.this, what, extra);
            }

            // For the platform player, returning false means it treats the error as unhandled and
            // goes on to call onCompletion, so the listener gets onCompletion after onError.
            return false;
        }
    };

    private android.media.MediaPlayer.OnInfoListener mNativeOnInfoListener = new android.media.MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(android.media.MediaPlayer mediaPlayer, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(MediaPlayer.this, what, extra);
            }

            return false;
        }
    };

    private android.media.MediaPlayer.OnBufferingUpdateListener mNativeOnBufferingUpdateListener = new android.media.MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(android.media.MediaPlayer mediaPlayer, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        }
    };

    private android.media.MediaPlayer.OnSeekCompleteListener mNativeOnSeekCompleteListener = new android.media.MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(android.media.MediaPlayer mediaPlayer) {
            if (mListener != null) {
                mListener.onSeekComplete(MediaPlayer.this);
            }
        }
    };

    // Chromecast media player listener.

    private ChromecastMediaPlayer.MediaPlayerListener mChromecastMediaPlayerListener = new ChromecastMediaPlayer.MediaPlayerListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mListener != null) {
                mListener.onCompletion(MediaPlayer.this);
            }
        }

        // The cast player's error is relayed and reported back as not handled.
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onError(MediaPlayer.this, what, extra);
            }

            return false;
        }

        @Override
        public void onInfo(MediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(MediaPlayer.this, what, extra);
            }
        }

        // Unlike the local prepared callbacks, this one does not set mInitialized, so a cast-only
        // session reports isInitialized() false unless an earlier local prepare set it.
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mListener != null) {
                mListener.onPrepared(MediaPlayer.this);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mListener != null) {
                mListener.onSeekComplete(MediaPlayer.this);
            }
        }
    };

    /**
     * The cast player has no local audio session, so -1 is returned when only it exists or no
     * player is set.
     */
    public int getAudioSessionId() {
        if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.getAudioSessionId();
        } else if (mNativeMediaPlayer != null) {
            return mNativeMediaPlayer.getAudioSessionId();
        }

        return -1;
    }

    /**
     * Checks FFmpeg, then platform, then cast; -1 when no backend exists.
     */
    public int getCurrentPosition() {
        if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.getCurrentPosition();
        } else if (mNativeMediaPlayer != null) {
            return mNativeMediaPlayer.getCurrentPosition();
        } else if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.getCurrentPosition();
        }

        return -1;
    }

    /**
     * Same order and -1 fallback as getCurrentPosition.
     */
    public int getDuration() {
        if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.getDuration();
        } else if (mNativeMediaPlayer != null) {
            return mNativeMediaPlayer.getDuration();
        } else if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.getDuration();
        }

        return -1;
    }

    /**
     * Returns the cast player's own FFmpeg player while casting; with only the platform player in
     * use, this returns null.
     */
    public FFmpegMediaPlayer getPlayer() {
        if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.getPlayer();
        }

        return mFfmpegMediaPlayer;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * A cast player counts only when it reports playing; with no backend the answer is false.
     */
    public boolean isPlaying() {
        if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.isPlaying();
        } else if (mNativeMediaPlayer != null) {
            return mNativeMediaPlayer.isPlaying();
        } else if (mChromecastMediaPlayer != null && mChromecastMediaPlayer.isPlaying()) {
            return true;
        }

        return false;
    }

    /**
     * The platform player is not consulted, so sources played through it always report false.
     */
    public boolean isRecording() {
        if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.isRecording();
        } else if (mChromecastMediaPlayer != null && mChromecastMediaPlayer.isRecording()) {
            return true;
        }

        return false;
    }

    /**
     * Only the local players are paused; a cast player is not touched here.
     */
    public void pause() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.pause();
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.pause();
        }
    }

    /**
     * The thread releases the players taken from the fields here, and the fields are cleared.
     * Reuse this object only after a new setDataSource.
     */
    public void release() {
        // The cast player is reset with the current client but stays referenced.
        if (mChromecastMediaPlayer != null) {
            mChromecastMediaPlayer.reset(ChromecastManager.getInstance().getGoogleApiClient());
        }

        // The players are copied to locals and the fields are cleared at once, so getters see no
        // player right away and a later setDataSource does not release them a second time.
        final FFmpegMediaPlayer ffmpegMediaPlayer = mFfmpegMediaPlayer;
        final android.media.MediaPlayer nativeMediaPlayer = mNativeMediaPlayer;
        mFfmpegMediaPlayer = null;
        mNativeMediaPlayer = null;

        // The local players are released on a background thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (ffmpegMediaPlayer != null) {
                    ffmpegMediaPlayer.release();
                }

                if (nativeMediaPlayer != null) {
                    nativeMediaPlayer.release();
                }
            }
        });

        // The call returns before the players are freed; release happens asynchronously on the new
        // thread.
        thread.start();
    }

    /**
     * Resets every backend present but keeps them all referenced; mInitialized is not cleared
     * here.
     */
    public void reset() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.reset();
        }

        if (mChromecastMediaPlayer != null) {
            GoogleApiClient googleApiClient = ChromecastManager.getInstance().getGoogleApiClient();
            mChromecastMediaPlayer.reset(googleApiClient);
        }
    }

    /**
     * Returns the requested position, not a confirmed one. For example, seekTo(5000) returns 5000
     * as soon as the seek is issued, and onSeekComplete follows later. It returns -1 when no
     * backend exists.
     */
    public int seekTo(int msec) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.seekTo(msec);
            return msec;
        } else if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.seekTo(msec);
            return msec;
        } else if (mChromecastMediaPlayer != null) {
            GoogleApiClient googleApiClient = ChromecastManager.getInstance().getGoogleApiClient();
            mChromecastMediaPlayer.seekTo(googleApiClient, msec);
            return msec;
        }

        return -1;
    }

    /**
     * Applies only to the local players.
     */
    public void setAudioSessionId(int sessionId) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.setAudioSessionId(sessionId);
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.setAudioSessionId(sessionId);
        }
    }

    /**
     * Seekable descriptors go to the platform player, others to FFmpeg. Existing local players are
     * released and dropped; a cast player is left as it is.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length, boolean isSeekable) {
        // Old players are released synchronously here, unlike release(), which hands them to a
        // background thread.
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.release();
            mFfmpegMediaPlayer = null;
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.release();
            mNativeMediaPlayer = null;
        }

        if (isSeekable) {
            mNativeMediaPlayer = new android.media.MediaPlayer();
            mNativeMediaPlayer.reset();
            // Listeners are attached before setDataSource and prepareAsync, so the prepared and
            // error callbacks of this preparation reach the wrapper.
            mNativeMediaPlayer.setOnPreparedListener(mNativeOnPreparedListener);
            mNativeMediaPlayer.setOnCompletionListener(mNativeOnCompletionListener);
            mNativeMediaPlayer.setOnErrorListener(mNativeOnErrorListener);
            mNativeMediaPlayer.setOnInfoListener(mNativeOnInfoListener);
            mNativeMediaPlayer.setOnBufferingUpdateListener(mNativeOnBufferingUpdateListener);
            mNativeMediaPlayer.setOnSeekCompleteListener(mNativeOnSeekCompleteListener);

            try {
                mNativeMediaPlayer.setDataSource(fd, offset, length);
                // Returns at once; onPrepared arrives later and sets mInitialized.
                mNativeMediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(e.getClass().getName(), e.getMessage());
            }
        } else {
            mFfmpegMediaPlayer = new FFmpegMediaPlayer();
            mFfmpegMediaPlayer.reset();
            mFfmpegMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mFfmpegMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mFfmpegMediaPlayer.setOnErrorListener(mOnErrorListener);
            mFfmpegMediaPlayer.setOnInfoListener(mOnInfoListener);
            mFfmpegMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            mFfmpegMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);

            try {
                mFfmpegMediaPlayer.setDataSource(fd, offset, length);
                mFfmpegMediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(e.getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Unlike the descriptor overload, this one also resets and drops any cast player before
     * choosing a new backend.
     */
    public void setDataSource(String path, Playable playable) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.release();
            mFfmpegMediaPlayer = null;
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.release();
            mNativeMediaPlayer = null;
        }

        // A non-null client from ChromecastManager is what selects the cast player below.
        GoogleApiClient googleApiClient = ChromecastManager.getInstance().getGoogleApiClient();

        if (mChromecastMediaPlayer != null) {
            // The old cast player is reset with the current client before being dropped.
            mChromecastMediaPlayer.reset(googleApiClient);
            mChromecastMediaPlayer = null;
        }

        // If we are connected to a cast device lets use the Chromecast.
        if (googleApiClient != null) {
            mChromecastMediaPlayer = new ChromecastMediaPlayer();
            mChromecastMediaPlayer.setMediaListener(mChromecastMediaPlayerListener);
            mChromecastMediaPlayer.setDataSource(googleApiClient, path, playable);
        } else {
            // The playable's seekability chooses between the platform player and FFmpeg, as
            // isSeekable does in the descriptor overload.
            if (playable.isSeekable()) {
                mNativeMediaPlayer = new android.media.MediaPlayer();
                mNativeMediaPlayer.reset();
                mNativeMediaPlayer.setOnPreparedListener(mNativeOnPreparedListener);
                mNativeMediaPlayer.setOnCompletionListener(mNativeOnCompletionListener);
                mNativeMediaPlayer.setOnErrorListener(mNativeOnErrorListener);
                mNativeMediaPlayer.setOnInfoListener(mNativeOnInfoListener);
                mNativeMediaPlayer.setOnBufferingUpdateListener(mNativeOnBufferingUpdateListener);
                mNativeMediaPlayer.setOnSeekCompleteListener(mNativeOnSeekCompleteListener);

                try {
                    mNativeMediaPlayer.setDataSource(path);
                    mNativeMediaPlayer.prepareAsync();

                } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e){
                    Log.e(e.getClass().getName(), e.getMessage());
                }
            } else {
                mFfmpegMediaPlayer = new FFmpegMediaPlayer();
                mFfmpegMediaPlayer.reset();
                mFfmpegMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                mFfmpegMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                mFfmpegMediaPlayer.setOnErrorListener(mOnErrorListener);
                mFfmpegMediaPlayer.setOnInfoListener(mOnInfoListener);
                mFfmpegMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                mFfmpegMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);

                try {
                    mFfmpegMediaPlayer.setDataSource(path);
                    mFfmpegMediaPlayer.prepareAsync();
                } catch (Exception e){
                    Log.e(e.getClass().getName(), e.getMessage());
                }
            }
        }
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * The same volume is applied to the left and right channels of each local player; a cast
     * player's volume is not changed.
     */
    public void setVolume(float volume) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.setVolume(volume, volume);
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Starts every backend present. After the descriptor overload this can include an earlier cast
     * player as well as the new local one.
     */
    public void start() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.start();
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.start();
        }

        if (mChromecastMediaPlayer != null) {
            GoogleApiClient googleApiClient = ChromecastManager.getInstance().getGoogleApiClient();
            mChromecastMediaPlayer.start(googleApiClient);
        }
    }

    /**
     * FFmpeg is called with the fixed first argument "mytuner"; the result is whatever the backend
     * returns, and null when neither FFmpeg nor a cast player exists.
     */
    public String startRecording(String path) {
        if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.startRecording("mytuner", path);
        } else if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.startRecording(path);
        }

        return null;
    }

    /**
     * Local players are reset rather than stopped, so they need a new data source and prepare
     * before playing again. mInitialized is cleared only when some backend exists.
     */
    public void stop() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
            mInitialized = false;
        }

        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.reset();
            mInitialized = false;
        }

        if (mChromecastMediaPlayer != null) {
            GoogleApiClient googleApiClient = ChromecastManager.getInstance().getGoogleApiClient();
            mChromecastMediaPlayer.stop(googleApiClient);
            mInitialized = false;
        }
    }

    /**
     * The platform player has no recording, so only FFmpeg and the cast player are told to stop.
     */
    public void stopRecording() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.stopRecording();
        }

        if (mChromecastMediaPlayer != null) {
            mChromecastMediaPlayer.stopRecording();
        }
    }

}
