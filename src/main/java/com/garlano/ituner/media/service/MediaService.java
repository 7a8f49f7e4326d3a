/*
 * Plays radio streams, songs and recordings in the background and publishes its state to the rest
 * of the app. open() tears down any running playback, takes wake and Wi-Fi locks and creates a new
 * MediaPlayer. It then either plays a file descriptor directly, or queues the playable's stream
 * wrappers and broadcasts PLAY_NEXT. The service's own receiver turns PLAY_NEXT into playNext(),
 * which tries resolved URLs and resolves playlist URIs through DetermineActionTask until
 * onPrepared() starts sound. Every state change goes out as a local broadcast that refreshes the
 * notification, lock-screen controls, widget and watch; ICY metadata changes trigger a song lookup
 * that can start or split recordings.
 */
package com.garlano.ituner.media.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.activities.DrawerMainActivity;
import com.garlano.ituner.activities.TabletMainActivity;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.data.objects.AppSongEventsObject;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.MusicObject;
import com.garlano.ituner.data.objects.Playable;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.RecordObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.media.GetSongInfoTask;
import com.garlano.ituner.media.MediaPlayer;
import com.garlano.ituner.media.StreamWrapper;
import com.garlano.ituner.media.URLWrapper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.ReachabilityTestTask;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.ituner.wear.WearConnectionManager;
import com.garlano.ituner.widget.MyTunerWidgetProvider;
import com.garlano.itunerlib.R;
import com.garlano.player.playlist.Playlist;
import com.garlano.player.playlist.PlaylistEntry;
import com.garlano.player.utils.DetermineActionTask;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import wseemann.media.FFmpegMediaPlayer;

/**
 * The three listener interfaces bring player events, playlist resolution results and song lookup
 * results back into this one object, and all of them act on the shared fields declared below.
 */
public class MediaService extends Service
        implements MediaPlayer.MediaPlayerListener, DetermineActionTask.MusicRetrieverPreparedListener, GetSongInfoTask.MetadataRetrieverPreparedListener {

    /* ====================================================================================================
       ====================================================================================================
       ================================ CONSTANTS =========================================================
       ====================================================================================================
       ==================================================================================================== */

    private static final String WAKELOCK_ID = "myTunerWakelock";
    private static final String WIFILOCK_ID = "myTunerWifilock";

    /**
     * Both thresholds are in seconds because mStartedAt and mStopedAt come from
     * Utils.getCurrentTimeInSeconds(); that gives 360000 for the hundred-hour goal and 36000 for
     * the ten-hour goal in updatePlayTimePreference().
     */
    private static final int _100_HOURS = 60 * 60 * 100;  // 100 hours (in seconds)
    private static final int _10_HOURS = 60 * 60 * 10;  // 10 hours (in seconds)

    /**
     * CMD is used twice: as the intent action that onStartCommand() checks, and as the extra key
     * that carries one of the CMD_* values. createPendingIntent() sets both.
     */
    public static final String CMD = "NOTIFICATION_COMMAND";
    public static final String CMD_PLAY_STOP = "PLAY_STOP";
    public static final String CMD_CLOSE = "CLOSE";
    public static final String CMD_FAVORITE = "FAVORITE";
    public static final String CMD_ALARM = "ALARM";
    public static final String CMD_RADIO_FROM_INTENT = "INTENT_RADIO";

    //This is the action we use in the filter intent.
    public static final String PLAYSTATE_CHANGED = "com.apgeneration.ituner.playstatechanged";
    /**
     * notifyChange() sends these through the application's LocalBroadcastManager. mReceiver
     * listens for PLAYSTATE_CHANGED, METADATA_CHANGED, CURRENT_IMAGE_CHANGED and PLAY_NEXT, so
     * PLAY_NEXT makes each stream attempt run as a later, separate step on the main thread.
     */
    public static final String METADATA_CHANGED = "com.apgeneration.ituner.metadatachanged";
    public static final String CURRENT_IMAGE_CHANGED = "com.apgeneration.ituner.currentimagechanged";
    public static final String RECORDSTATE_CHANGED = "com.apgeneration.ituner.recordstatechanged";
    public static final String PLAY_NEXT = "com.apgeneration.ituner.playnext";
    public static final String BUFFER_CHANGED = "com.apgeneration.ituner.bufferchanged";
    public static final String ERROR_OCCURRENCE = "com.apgeneration.ituner.errorocurrence";

    /**
     * BUFFER_CHANGED carries the percentage as an int under BUFFERING_EXTRA, and ERROR_OCCURRENCE
     * carries a translated message string under ERROR_EXTRA.
     */
    public static final String BUFFERING_EXTRA = "buffering_percentage";
    public static final String ERROR_EXTRA = "error_message";
 
    /**
     * STOPED is 0 and is the initial value of mPlayerState. open() moves to LOADING, play() to
     * PLAYING, pause() to PAUSED, and stop() returns to STOPED.
     */
    public static final int PLAYER_STATE_LOADING = 1;
    public static final int PLAYER_STATE_STOPED = 0;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    /**
     * The request codes must stay distinct. The notification intents differ only in their extras,
     * and extras do not make two PendingIntents different, so a shared code would make one
     * button's intent replace another's.
     */
    private static final int REQUEST_CODE_REMOTE = 0;
    private static final int REQUEST_CODE_NOTIFICATION_PLAY_STOP = 1;
    private static final int REQUEST_CODE_NOTIFICATION_CLOSE = 2;
    private static final int REQUEST_CODE_NOTIFICATION_OPEN_ACTIVITY = 3;
    private static final int REQUEST_CODE_NOTIFICATION_BIG_PLAY_STOP = 4;
    private static final int REQUEST_CODE_NOTIFICATION_BIG_CLOSE = 5;

    /**
     * Passed to startForeground() for the playback notification; stopTimer() cancels a different
     * id (3).
     */
    private static final int MEDIASERVICE_ID = 2;

    /**
     * Message codes for MediaPlayerHandler; they do not collide with TRACK_ENDED (1) and
     * SERVER_DIED (3), which share the same handler's code space.
     */
    private static final int FOCUSCHANGE = 4;
    private static final int FADEDOWN = 5;
    private static final int FADEUP = 6;

    /**
     * A record name is name, " - ", second part, a space and the timestamp. The date pattern joins
     * hour (kk, 1 to 24), minutes, seconds, day, month and four-digit year with no separators.
     */
    private static final String RECORD_FILE_FORMAT = "%s - %s %s";
    private static final String RECORD_DATE_FORMAT_STRING = "kkmmssddMMyyyy";

    /**
     * LIMIT_MSG is the one message mNonFreeMusicHandler handles; it re-arms itself every 100 ms
     * while a playable is open.
     */
    private static final int LIMIT_MSG = 1;
    private static final long LIMIT_MSG_DELAY = 100;

    /**
     * After 30 seconds with nothing playing, no pending focus regain and no bound client,
     * DelayedStopHandler stops the service.
     */
    private static final int IDLE_DELAY = 30000;

    /**
     * Scheme prefixes that getValidUrls() swaps between to produce fallback variants of one stream
     * address.
     */
    private static final String MMS = "mms://";
    private static final String MMSH = "mmsh://";
    private static final String MMST = "mmst://";
    private static final String HTTP = "http://";

    /**
     * How long playNext() waits after setDataSource() for playback to start before moving on to
     * the next candidate.
     */
    private static final int TIMEOUT = 30000;

    /**
     * A dropped connection is resumed only if the network comes back within this many seconds of
     * the drop.
     */
    private static final long RECONNECTION_TIMEOUT_SECONDS = 60;



    /* ====================================================================================================
       ====================================================================================================
       ====================================================================================================
       ==================================================================================================== */



    public class Binder extends android.os.Binder {
        /**
         * Bound clients in the same process get the service instance itself and call its public
         * methods directly.
         */
        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * Set in onCreate() and cleared in onDestroy(), so other code can reach the running service
     * without binding.
     */
    public static MediaService sService;

    private static String TAG = MediaService.class.getName();

    /**
     * Handles notification buttons, the alarm and external play requests. The service is
     * START_STICKY, so the system may restart it with a null intent; that case skips the command
     * switch and only re-arms the idle timer.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(CMD)) {
                    String command = intent.getStringExtra(CMD);

                    switch (command) {
                        case CMD_PLAY_STOP:
                            // From STOPED this reopens the current playable, or the last radio.
                            // LOADING and PAUSED count as not stopped, so pressing the button
                            // while a stream is still connecting stops it.
                            if (mPlayerState == PLAYER_STATE_STOPED) {
                                playCurrentPlayable();
                            } else {
                                stop(false);
                            }
                            break;

                        // Close stops with gotoIdle true, which removes the foreground
                        // notification and arms the 30-second idle stop.
                        case CMD_CLOSE:
                            stop(true);
                            break;

                        case CMD_FAVORITE:
                            toggleCurrentPlayableAsFavorite();
                            break;

                        case CMD_ALARM:
                            if (!isPlaying()) {
                                // "0" means no alarm radio was chosen. openLastRadio(true) then
                                // ignores the auto-start preference, so the alarm still plays
                                // something.
                                String savedRadioId = Preferences.getStringSetting(R.string.pref_key_alarm_radio, "0");
                                if (savedRadioId.equals("0")) {
                                    openLastRadio(true);
                                } else {
                                    RadioObject radio = RadioObject.get(Integer.parseInt(savedRadioId));
                                    open(radio);
                                }
                            }
                            break;

                        case CMD_RADIO_FROM_INTENT:
                            // -1 is the default when the extra is missing, and then nothing is
                            // opened.
                            int radioId = intent.getIntExtra("intent_radio_id", -1);

                            if (radioId != -1) {
                                open(RadioObject.get(radioId));
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // The idle timer is re-armed after every command. The stop happens only if, 30 seconds
        // later, DelayedStopHandler finds nothing playing and no client bound.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        final Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

        return START_STICKY;
    }

    /**
     * stop() keeps mCurrentPlayable, so playCurrentPlayable(), focus regain and network
     * reconnection can reopen it later.
     */
    private Playable mCurrentPlayable;
    private MediaPlayer mMediaPlayer;
    private boolean mIsRecording = false;
    /**
     * The song identified inside the stream, either from the playable itself or from the
     * GetSongInfoTask lookup. stop() clears it, and so does each new metadata string.
     */
    private MusicObject mCurrentMusic;
    private RecordObject mCurrentRecord;
    private String mCurrentMetadataString;
    private String mCurrentImageUrl;
    private Bitmap mCurrentImage;
    private int mPlayerState = PLAYER_STATE_STOPED;
    private Binder mBinder = new Binder();
    /**
     * Stream candidates from the playable, consumed head first by playNext() through
     * mCurrentStream.
     */
    private Queue<StreamWrapper> mItemsToPlay = new LinkedList<>();
    /**
     * Unresolved URIs already handed to DetermineActionTask during this open, so a playlist that
     * points back to itself is not resolved twice; stop() clears it.
     */
    private List<String> mProcessedUrls = new ArrayList<>();
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Each LIMIT_MSG asks the playable whether the current position has reached its limit, and if
     * so opens the next playable. It re-queues itself whatever happens, including right after that
     * open, so the check runs every 100 ms until stop() removes all messages. With no player,
     * getCurrentPosition() gives -1.
     */
    private final Handler mNonFreeMusicHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LIMIT_MSG:
                if (mCurrentPlayable != null) {
                    if (mCurrentPlayable.testReachedLimit(getCurrentPosition())) {
                        Playable nextPlayable = mCurrentPlayable.getNextPlayable();
                        open(nextPlayable);
                    }
                }
                break;
            default:
                break;
            }

            queueNextLimitMessage();
        }
    };

    /**
     * removeMessages() runs before sending, so at most one LIMIT_MSG is pending, whether this is
     * called from onPrepared() or from the handler itself.
     */
    private void queueNextLimitMessage() {
        Message msg = mNonFreeMusicHandler.obtainMessage(LIMIT_MSG);
        mNonFreeMusicHandler.removeMessages(LIMIT_MSG);
        mNonFreeMusicHandler.sendMessageDelayed(msg, LIMIT_MSG_DELAY);
    }

    public boolean isPlaying() {
        return mPlayerState == PLAYER_STATE_PLAYING;
    }
    
    public boolean isPaused() {
        return mPlayerState == PLAYER_STATE_PAUSED;
    }

    public boolean isLoading() {
        return mPlayerState == PLAYER_STATE_LOADING;
    }

    public boolean isStoped() {
        return mPlayerState == PLAYER_STATE_STOPED;
    }

    /**
     * Always stops the current playback first, so a null playable only stops. The wake and Wi-Fi
     * locks stay held until the next stop() or onDestroy().
     */
    public void open(Playable playable) {
        stop();

        if (playable == null) {
            return;
        }

        // lock the wakelocks
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // stop() has already released any previous locks through releaseLocks(), so each open
        // holds exactly one new partial wake lock and one Wi-Fi lock.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_ID);
        mWakeLock.acquire();

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WIFILOCK_ID);
        mWifiLock.acquire();

        // Crash reports then show which playable was open when a crash happened.
        Crashlytics.setString("PLAYABLE_TYPE", playable.getClass().getSimpleName());
        Crashlytics.setString("PLAYABLE_NAME", playable.getTitle(true).toString());
        Crashlytics.setLong("PLAYABLE_ID", playable.getId());

        // A fresh player per open; its callbacks (onPrepared, onCompletion, onInfo and the others)
        // come back to this service.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setListener(this);

        // mRemoveNotification goes back to false so mReceiver rebuilds the notification again.
        // mCurrentStream = null makes the first playNext() take the head of the new queue, and a
        // zero drop time stops the network receiver from reopening it.
        mRemoveNotification = false;
        mCurrentPlayable = playable;
        mWasPlayingWhenConnectionDropAt = 0;
        mCurrentStream = null;

        UserSelectedEntitiesObject.createRecent(this, mCurrentPlayable);

        mCurrentMusic = mCurrentPlayable.getMusic();

        if (mCurrentMusic != null) {
            // we have a song inside the playable so we add that as recent
            UserSelectedEntitiesObject.createRecent(this, mCurrentMusic);
        }

        // The lock screen shows buffering until play() switches it to playing.
        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);

        mPlayerState = PLAYER_STATE_LOADING;
        notifyChange(PLAYSTATE_CHANGED);

        FileDescriptor fd = mCurrentPlayable.getFileDescriptor();
        long offset = mCurrentPlayable.getFileDescriptorOffset();
        long length = mCurrentPlayable.getFileDescriptorLength();

        // The local file path is used only when the descriptor, offset and length are all present.
        // -1 is the sentinel for a missing offset or length.
        if ((fd != null) && (offset != -1) && (length != -1)) {
            mItemsToPlay.clear();
            // No stream queue is needed here. The player prepares the descriptor, and onPrepared()
            // starts playback.
            playFileDescriptor(fd, offset, length, mCurrentPlayable.isSeekable());

        } else {
            List<StreamWrapper> urls = mCurrentPlayable.getUrls();
            if (urls != null && !urls.isEmpty()) {
                mItemsToPlay.clear();
                mItemsToPlay.addAll(urls);

                // The reachability check only shows a toast when the network looks unusable; it
                // does not hold back the PLAY_NEXT broadcast below.
                new ReachabilityTestTask(new ReachabilityTestTask.ReachabilityListener() {
                    @Override
                    public void onTrue() {
                    }

                    @Override
                    public void onFalse() {
                        Utils.showToast(MediaService.this, getString(R.string.trans_no_network_toast_network_problems));
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                notifyChange(PLAY_NEXT);
            } else {
                // With neither a descriptor nor any URL, the second stop() puts the state back to
                // STOPED and releases the locks just taken.
                stop();
            }
        }
    }

    /**
     * Plays the record of a song, keeping the song as the current music.
     */
    public void open(MusicObject music, RecordObject record) {
        // open(record) runs stop(), which clears mCurrentMusic, and then takes the song from the
        // record itself when it has one. The given song fills the gap only when the record
        // supplies none.
        open(record);
        if (mCurrentMusic == null) {
            mCurrentMusic = music;
        }
    }

    /**
     * Reopens the current playable, or the last radio when there is none.
     */
    public void playCurrentPlayable() {
        if (mCurrentPlayable != null) {
            open(mCurrentPlayable);
        } else {
            openLastRadio(true);
        }
    }

    /**
     * Favourites changed on the server: the watch's list and the shown state are refreshed.
     */
    public void notifyServerOnRemoteUpdate() {
        WearConnectionManager.getInstance().syncFavorites();
        notifyChange(METADATA_CHANGED);
    }

    /**
     * Created once in onCreate() and registered with the AudioManager; it holds the lock-screen
     * playback state and metadata.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;

    /**
     * Song artwork comes before playable artwork. An empty or missing URL loads the bundled radio
     * placeholder, and either way the result arrives in mCurrentImageTarget.
     */
    private void fetchCurrentImage() {
        String imageUrl = "";

        if (mCurrentMusic != null) {
            imageUrl = mCurrentMusic.getImageURL();
        } else if (mCurrentPlayable != null) {
            imageUrl = mCurrentPlayable.getImageURL();
        }

        if (imageUrl == null || imageUrl.isEmpty()) {
            Picasso.with(this).load(R.drawable.placeholder_radios).into(mCurrentImageTarget);
        } else {
            if (imageUrl != mCurrentImageUrl) {
                mCurrentImageUrl = imageUrl;

                String albumArtUrl = mCurrentImageUrl;
                //noinspection ResourceType
                int drawableId = getResources().getIdentifier(albumArtUrl, null, getPackageName());

                if (drawableId == 0) {
                    // Small artwork sizes in the URL are swapped for a larger one, for example
                    // ".../100x100bb.jpg" becomes ".../400x400bb.jpg". The Chromecast receiver
                    // gets the same enlarged URL.
                    albumArtUrl = imageUrl.replace("100x100", "400x400").replace("170x170", "400x400");

                    Picasso.with(this).load(albumArtUrl).into(mCurrentImageTarget);

                    ChromecastManager.getInstance().sendMetadataImageUrl(albumArtUrl);
                } else {
                    Picasso.with(this).load(drawableId).into(mCurrentImageTarget);
                }
            }
        }
    }

    /**
     * Kept in a field because Picasso holds only a weak reference to its Target, and a Target
     * created inline could be collected before the load finishes.
     */
    private Target mCurrentImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The service keeps its own immutable ARGB_8888 copy and recycles only its previous
            // copy, never the bitmap Picasso handed in. CURRENT_IMAGE_CHANGED then redraws the
            // notification, remote controls, widget and watch without fetching the image again.
            if (!bitmap.equals(mCurrentImage)) {
                if (mCurrentImage != null) {
                    mCurrentImage.recycle();
                }

                mCurrentImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            notifyChange(CURRENT_IMAGE_CHANGED);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load clears the image, so the views fall back to the launcher icon.
            if (mCurrentImage != null) {
                mCurrentImage.recycle();
            }
            mCurrentImage = null;

            notifyChange(CURRENT_IMAGE_CHANGED);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @SuppressLint("NewApi")
    private Notification buildExpandedView(Notification notif) {
        RemoteViews small = new RemoteViews(getPackageName(), R.layout.notification_small);
        setupContentView(small);

        notif.contentView = small;

        if (Build.VERSION.SDK_INT >= 16) {
            RemoteViews big = new RemoteViews(getPackageName(), R.layout.notification_expanded);
            setupExpandedContentView(big);

            notif.bigContentView = big;
        }

        return notif;
    }

    private DelayedStopHandler mDelayedStopHandler;
    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;
    /**
     * Seconds timestamps. play() sets mStartedAt and stop() sets mStopedAt;
     * updatePlayTimePreference() adds the difference and zeroes both.
     */
    private long mStartedAt;
    private long mStopedAt;

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;

        AnalyticsManager.getInstance().onServiceCreate(this);

        mMediaplayerHandler = new MediaPlayerHandler(this);
        mDelayedStopHandler = new DelayedStopHandler(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mMediaButtonReceiverComponent = new ComponentName(this, MediaButtonIntentReceiver.class);
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        if (mRemoteControlClientCompat == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(
                    PendingIntent.getBroadcast(this, REQUEST_CODE_REMOTE, mediaButtonIntent, 0));

            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        // Lock-screen transport controls offer only play and pause.
        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PLAYSTATE_CHANGED);
        filter.addAction(METADATA_CHANGED);
        filter.addAction(CURRENT_IMAGE_CHANGED);
        filter.addAction(PLAY_NEXT);
        filter.addAction("NOTIFICATION_ROUTE_SELECTION_CHANGED");
        // The local receiver hears this service's own notifyChange() broadcasts. Connectivity
        // changes are system broadcasts, so they need a receiver registered on the context;
        // onDestroy() unregisters both.
        MyApplication.getInstance().getLocalBroadcastManager().registerReceiver(mReceiver, filter);

        IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, networkStateFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sService = null;

        MyApplication.getInstance().getLocalBroadcastManager().unregisterReceiver(mReceiver);

        unregisterReceiver(mNetworkStateReceiver);

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        releaseLocks();

        mPausedByTransientLossOfFocus = false;
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mMediaplayerHandler.removeCallbacksAndMessages(null);

        AnalyticsManager.getInstance().onServiceDestroy(this);
    }

    private DetermineActionTask mDetermineActionTask;
    private GetSongInfoTask mGetSongInfoTask;
    private Handler mMediaplayerHandler;
    private Handler mTimeoutHandler;
    /**
     * Set by startAutoRecord(). The next metadata change then stops the recording instead of
     * splitting it, so an automatic record covers a single song.
     */
    private boolean mShouldRecordOnlyNext = false;

    @SuppressLint("SimpleDateFormat")
    private void startAutoRecord() {
        if (!VersionManager.getInstance().isRecordAvailable()) return;

        mShouldRecordOnlyNext = true;
        String recordDateString = new SimpleDateFormat(RECORD_DATE_FORMAT_STRING).format(new Date());
        String recordName = null;

        if (mCurrentMusic != null && UserSelectedEntitiesObject.isFavorite(mCurrentMusic) &&
                Preferences.getBooleanSetting(R.string.pref_key_record_favorites_auto, false)) {
            if (!RecordObject.hasRecord(mCurrentMusic.mId)) {
                recordName = String.format(RECORD_FILE_FORMAT,
                        mCurrentMusic.mName, mCurrentMusic.mArtist, recordDateString);
            }
        }

        if (recordName != null) {
            String recordFileName = startRecording(recordName);

            mCurrentRecord = new RecordObject();
            mCurrentRecord.mFileName = recordFileName;
            mCurrentRecord.mRecordDate = recordDateString;

            if (mCurrentMusic != null) {
                mCurrentRecord.mMusic = mCurrentMusic.mId;
                mCurrentRecord.mName = mCurrentMusic.mName;
            } else {
                mCurrentRecord.mMusic = 0;
                mCurrentRecord.mName =
                        (mCurrentPlayable != null) ?
                                mCurrentPlayable.getTitle(true).toString() : recordName;
                mCurrentRecord.mImageUrl =
                        (mCurrentPlayable != null) ? mCurrentPlayable.getImageURL() : "";
            }

            notifyChange(RECORDSTATE_CHANGED);

            AnalyticsManager.getInstance().reportEvent("RECORDED", "RECORDED_MUSIC_FROM_FAVORITES", "", 0);
        }
    }

    @SuppressLint("SimpleDateFormat")
	private void startOrUpdateRecording() {
    	if (!VersionManager.getInstance().isRecordAvailable()) return;
    	
        stopRecording();

        mShouldRecordOnlyNext = false;
        String recordDateString = new SimpleDateFormat(RECORD_DATE_FORMAT_STRING).format(new Date());
        String recordName = null;
        String title = "";
        boolean did_split = false;
        boolean autoSplitEnabled = Preferences.getBooleanSetting(R.string.pref_key_record_split, true);
        boolean hasRecordAlready = mCurrentMusic != null && RecordObject.hasRecord(mCurrentMusic.mId);

        if (mCurrentMusic != null && autoSplitEnabled && !hasRecordAlready) {
            recordName = String.format(RECORD_FILE_FORMAT,
                    mCurrentMusic.mName, mCurrentMusic.mArtist, recordDateString);
            did_split = true;
            AnalyticsManager.getInstance().reportEvent("RECORDED", "RECORDED_MUSIC_WITH_SPLIT", "", 0);
        } else if (autoSplitEnabled && mCurrentMetadataString != null 
        		&& !mCurrentMetadataString.isEmpty()) {
            title = mCurrentMetadataString;
            // With an empty second part the name keeps the separator, giving "Title -  " followed
            // by the timestamp.
            recordName = String.format(RECORD_FILE_FORMAT, title, "", recordDateString);
            AnalyticsManager.getInstance().reportEvent("RECORDED", "RECORDED_RADIO", "", 0);
        } else if (mCurrentPlayable != null) {
            title = mCurrentPlayable.getTitle(true).toString();
            recordName = String.format(RECORD_FILE_FORMAT,
                    title, (mCurrentMetadataString != null) ? mCurrentMetadataString : "", recordDateString);
            AnalyticsManager.getInstance().reportEvent("RECORDED", "RECORDED_RADIO", "", 0);
        }

        if (recordName != null) {
            String recordFileName = startRecording(recordName);

            mCurrentRecord = new RecordObject();
            mCurrentRecord.mName = recordName;
            mCurrentRecord.mFileName = recordFileName;
            mCurrentRecord.mRecordDate = recordDateString;

            // Only a split on an identified song links the record to the song id. Other records
            // get id 0, a display name and the playable's artwork.
            if (did_split && mCurrentMusic != null) {
                mCurrentRecord.mMusic = mCurrentMusic.mId;
                mCurrentRecord.mName = mCurrentMusic.mName;
            } else {
                mCurrentRecord.mMusic = 0;

                if (title == null || title.isEmpty()) {
                    mCurrentRecord.mName = recordName;
                } else {
                    mCurrentRecord.mName = title;
                }

                mCurrentRecord.mImageUrl = (mCurrentPlayable != null) ? mCurrentPlayable.getImageURL() : "";
            }
            
            mIsRecording = true;
    		notifyChange(RECORDSTATE_CHANGED);
        } else {
        	stopRecording();
        }
    }
    
    /**
     * mIsRecording becomes true even without a player, in which case the file name is null. The
     * player's returned file name is stored in the RecordObject and later given to the media
     * scanner.
     */
    private String startRecording(String recordName) {
    	mIsRecording = true;
    	
        if (mMediaPlayer != null) {
           return mMediaPlayer.startRecording(Utils.encodePathString(recordName));
        }
        
        return null;
    }

    public boolean isCurrentPlayableFavorite() {
        return UserSelectedEntitiesObject.isFavorite(mCurrentPlayable);
    }

    /**
     * Falls back to the playable only when the playable is itself a song.
     */
    public boolean isCurrentMusicFavorite() {
        if (mCurrentMusic != null) {
            return UserSelectedEntitiesObject.isFavorite(mCurrentMusic);
        } else if ((mCurrentPlayable != null) && (mCurrentPlayable instanceof MusicObject)) {
            return isCurrentPlayableFavorite();
        }

        return false;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public MusicObject getCurrentMusic() {
        return mCurrentMusic;
    }

    /**
     * The title and subtitle of an identified song take priority over the playable's. With nothing
     * open both give "", and the notification, widget and remote controls use them.
     */
    public String getCurrentTitle() {
        if (mCurrentMusic != null) {
            return mCurrentMusic.getTitle(true).toString();
        } else if (mCurrentPlayable != null) {
            return mCurrentPlayable.getTitle(true).toString();
        } else {
            return "";
        }
    }

    public String getCurrentSubtitle() {
        if (mCurrentMusic != null) {
            return mCurrentMusic.getSubTitle(true).toString();
        } else if (mCurrentPlayable != null) {
            return mCurrentPlayable.getSubTitle(true).toString();
        } else {
            return "";
        }
    }

    public Playable getCurrentPlayable() {
        return mCurrentPlayable;
    }

    /**
     * -1 means no player exists.
     */
    public int getCurrentPosition() {
    	int pos = -1;
    	
        if (mMediaPlayer != null) {
        	pos = mMediaPlayer.getCurrentPosition();
        }
        
        return pos;
    }

    public int getDuration() {
    	int duration = -1;
        if (mMediaPlayer != null) {
        	duration = mMediaPlayer.getDuration();
        }
        
        return duration;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public String getCurrentMetadataString() {
        return mCurrentMetadataString;
    }

    public int seekTo(int whereto) {
    	int position = -1;

        if (mMediaPlayer != null) {
            position = mMediaPlayer.seekTo(whereto);
        }
        
        return position;
    }

    public Bitmap getCurrentImage() {
        if (mCurrentImage != null) {
            return mCurrentImage;
        }

        return null;
    }

    /**
     * Runs from onPrepared(). A stream that reaches this point cancels the connect timeout. For
     * radios it plays the preroll ad and saves the id that openLastRadio() prefers next time.
     */
    public void play() {
        if (mMediaPlayer != null) {
            stopTimeoutHandler();

            mAudioManager.requestAudioFocus(
                    mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (mCurrentPlayable instanceof RadioObject) {
                AdManager.getInstance().playPreroll();
                Preferences.setLongSetting(R.string.pref_key_other_previous_radio_id, mCurrentPlayable.getId());
            }

            mMediaPlayer.start();

            // The broadcast and lock-screen update happen only on a real state change, so a repeat
            // call does not refresh every view again.
            if (mPlayerState != PLAYER_STATE_PLAYING) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                mPlayerState = PLAYER_STATE_PLAYING;
                notifyChange(PLAYSTATE_CHANGED);
            }

            // Restarts the played-time interval that stop() closes.
            mStartedAt = Utils.getCurrentTimeInSeconds();

            if (mCurrentMetadataString != null && !mCurrentMetadataString.isEmpty()) {
                ChromecastManager.getInstance().sendMetadataTitle(mCurrentMetadataString);
            }
        }
    }

    /**
     * Requires mMediaPlayer to exist; open() calls this right after creating the player.
     */
    public void playFileDescriptor(FileDescriptor fd, long offset, long length, boolean isSeekable) {
        mMediaPlayer.setDataSource(fd, offset, length, isSeekable);
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();

            // As in play(), the broadcast goes out only when the state actually changes.
            if (mPlayerState != PLAYER_STATE_PAUSED) {
                mRemoteControlClientCompat.setPlaybackState(
                        RemoteControlClient.PLAYSTATE_PAUSED);

                mPlayerState = PLAYER_STATE_PAUSED;
                notifyChange(PLAYSTATE_CHANGED);
            }

        }
    }

    /**
     * mPausedByTransientLossOfFocus is set when focus is lost while playing. It keeps the idle
     * stop and onUnbind() from stopping the service, and a later focus gain reopens the playable.
     * mServiceInUse is true while a client is bound.
     */
    private boolean mPausedByTransientLossOfFocus = false;
    private boolean mServiceInUse = false;

    public void openLastRadio() {
        openLastRadio(false);
    }

    /**
     * Unless ignorePerf is set, the auto-start preference (default on) can block this. The first
     * choice is the last radio played. Failing that it takes the top radio for the default
     * country, and then the top radio overall; for example, with no saved id and an empty country
     * list, getTopRadios(1) decides.
     */
    public void openLastRadio(boolean ignorePerf) {
        CountryObject defaultCountry = Preferences.getDefaultCountry();

        if (!Preferences.getBooleanSetting(R.string.pref_key_auto_start, true) && !ignorePerf) return;

        RadioObject radio = null;

        long lastRadioId = Preferences.getLongSetting(R.string.pref_key_other_previous_radio_id, -1);

        if (lastRadioId != -1) {
            radio = RadioObject.get(lastRadioId);
        } else {
            List<RadioObject> radios = RadioObject.getTopRadiosForCountry(defaultCountry, 1);

            if ((radios == null) || (radios.isEmpty())) {
                radios = RadioObject.getTopRadios(1);
            }

            if ((radios != null) && (!radios.isEmpty())) {
                radio = radios.get(0);
            }
        }

        if (radio != null) {
            open(radio);
        }
    }

    /**
     * Static, holding the service explicitly. Any message means "stop now if idle": it returns
     * without stopping while playing, while waiting to regain focus, or while a client is bound.
     */
    private static class DelayedStopHandler extends Handler {
        private final MediaService mMediaService;

        public DelayedStopHandler(MediaService service) {
            mMediaService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mMediaService.isPlaying() || mMediaService.mPausedByTransientLossOfFocus
                    || mMediaService.mServiceInUse) {
                return;
            }

            Log.e(getClass().getName(), "DelayedStopHandler stoping self!");
            mMediaService.stopSelf();
        }
    }

    /**
     * Called when an Activity binds to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind()");

        if (isStoped()) {
            openLastRadio();
        }

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;

        notifyChange(PLAYSTATE_CHANGED);
        return mBinder;
    }

    /**
     * Called when an Activity binds again
     */
    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind()");

        if (isStoped()) {
            openLastRadio();
        }

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        notifyChange(PLAYSTATE_CHANGED);
    }

    /**
     * Called when the last Activity unbinds from this Service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;

        Log.e(getClass().getName(), "service unbound!");

        if (!(isPlaying() || mPausedByTransientLossOfFocus)) {
            if ((mItemsToPlay != null && !mItemsToPlay.isEmpty())
                    || mMediaplayerHandler.hasMessages(TRACK_ENDED)) {

                Log.e(getClass().getName(),
                        "not stoping self! (mItemsToPlay != null && !mItemsToPlay.isEmpty())"
                                + " || mMediaplayerHandler.hasMessages(TRACK_ENDED)");

                return true;
            }

            Log.e(getClass().getName(), "stoping self!");

            stop(true);

        } else {
            Log.e(getClass().getName(), "not stoping self! isPlaying() || mPausedByTransientLossOfFocus");
        }

        return true;
    }

    /**
     * Does nothing without a player. Otherwise it saves the finished record through create(), has
     * the media scanner index the file so other apps can see it, and drops the reference so a
     * second call does not save it again.
     */
    public void stopRecording() {
        if (mMediaPlayer != null) {
        	mIsRecording = false;
        	mShouldRecordOnlyNext = false;
        	
            mMediaPlayer.stopRecording();
            notifyChange(RECORDSTATE_CHANGED);

            if (mCurrentRecord != null) {
                mCurrentRecord.create(this);

                MediaScannerConnection.scanFile(MyApplication.getInstance().getApplicationContext(),
                        new String[]{ mCurrentRecord.mFileName }, null, null);

                mCurrentRecord = null;
            }
        }
    }
    
    public void toggleRecording() {
    	if (isRecording()) {
    		stopRecording();
    	} else {
    		startOrUpdateRecording();
    	}
    }

    private void stopTimeoutHandler() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * While waiting to regain focus after a transient loss, focus is kept so the gain callback
     * still arrives. For radios, the song event for the current metadata is closed.
     */
    public void stop(boolean gotoIdle) {
        if (!mPausedByTransientLossOfFocus) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }

        AdManager.getInstance().stopPreroll();

        // report the end of the current song event
        if (mCurrentPlayable instanceof RadioObject) {
            AppSongEventsObject.report(mCurrentPlayable.getId(),
                    (mCurrentMusic != null) ? mCurrentMusic.mId : 0,
                    mCurrentMetadataString, true, mCurrentMetadataSetAt);
        }

        // Checked before the state changes below, so success is reported only for a stream that
        // played and was still playing when stopped.
        if ((mCurrentStream != null) && mCurrentStream.didPlay() && (isPlaying())) {
            reportSuccess(mCurrentStream);
        }

        stopTimer();

        stopRecording();
        stopTimeoutHandler();

        // Everything tied to the stream is cleared, but mCurrentPlayable stays so the playable can
        // be reopened.
        mItemsToPlay.clear();
        mProcessedUrls.clear();
        mCurrentRecord = null;
        mCurrentMetadataString = null;
        mCurrentMusic = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer.setListener(null);
            mMediaPlayer = null;
        }

        // Only a real change is broadcast, which matters because open() calls stop() on every
        // switch.
        if (mPlayerState != PLAYER_STATE_STOPED) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

            mPlayerState = PLAYER_STATE_STOPED;
            notifyChange(PLAYSTATE_CHANGED);
        }

        // gotoIdle drops the notification and sets mRemoveNotification, so later state broadcasts
        // do not rebuild it. Otherwise the notification stays but the service leaves the
        // foreground.
        if (gotoIdle) {
            gotoIdleState();
            mRemoveNotification = true;
        } else {
            stopForeground(false);
        }

        mStopedAt = Utils.getCurrentTimeInSeconds();

        updatePlayTimePreference();

        mNonFreeMusicHandler.removeCallbacksAndMessages(null);

        releaseLocks();
    }

    /**
     * Releases the wake and Wi-Fi locks that open() took, where they are still held.
     */
    private void releaseLocks() {
        // release the wakelocks
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        mWifiLock = null;
    }

    /**
     * Cancelled on every stop, so a pending timer notification does not outlive the playback.
     */
    private void stopTimer() {
        NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // id of the timer notification
        mgr.cancel(3);
    }

    /**
     * Arms the 30-second idle check and removes the notification along with foreground status.
     */
    private void gotoIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        stopForeground(true);
    }

    /**
     * State and metadata changes refresh the notification, remote controls and artwork unless the
     * notification was closed. The image fetch later produces CURRENT_IMAGE_CHANGED, which redraws
     * them with the bitmap. Widget and watch update in every case.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYSTATE_CHANGED.equals(action) ||
                    METADATA_CHANGED.equals(action)) {
                if (!mRemoveNotification) {
                    updateNotification();
                    updateRemoteControls();
                    fetchCurrentImage();
                }

                WearConnectionManager.getInstance().syncMetadata();
                updateWidget();
            }

            if (CURRENT_IMAGE_CHANGED.equals(action)) {
                updateNotification();
                updateRemoteControls();

                WearConnectionManager.getInstance().syncMetadata();
                updateWidget();
            }

            // Runs playNext() on the main thread, one stream attempt per broadcast.
            if (PLAY_NEXT.equals(action)) {
                playNext();
            }

            // After a cast route change, active or connecting playback is reopened so it moves to
            // the new route.
            if ("NOTIFICATION_ROUTE_SELECTION_CHANGED".equals(action)) {
                if (isPlaying() || isLoading()) {
                    playCurrentPlayable();
                }

                ChromecastManager.getInstance().sendMetadataTitle(mCurrentMetadataString);
            }
        }
    };

    /**
     * Skips a missing or non-positive interval. For example, started at 1000 and stopped at 1600
     * adds 600 seconds. A stored total of 35900 plus 600 reaches 36500 and crosses 36000, so the
     * ten-hour goal is reported exactly at that crossing.
     */
    private void updatePlayTimePreference() {
        if ((mStopedAt == 0) || (mStartedAt == 0) || (mStopedAt <= mStartedAt)) {
            return;
        }

        long totalPlayedTime = Preferences.getLongSetting(R.string.pref_key_other_played_time, 0);
        long newTotalPlayedTime = totalPlayedTime + (mStopedAt - mStartedAt);

        if ((totalPlayedTime < _10_HOURS) && (newTotalPlayedTime >= _10_HOURS)) {
            AnalyticsManager.getInstance().reportGoalReached("LISTENED_TO_10H", 5,
                    R.string.pref_key_goal_listened_10_h);

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("LISTENED_TO_10H");
        }

        if ((totalPlayedTime < _100_HOURS) && (newTotalPlayedTime >= _100_HOURS)) {
            AnalyticsManager.getInstance().reportGoalReached("LISTENED_TO_100H", 6,
                    R.string.pref_key_goal_listened_100_h);

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("LISTENED_TO_100H");
        }

        Preferences.setLongSetting(R.string.pref_key_other_played_time, newTotalPlayedTime);

        long totalSessionPlayedTime = Preferences.getLongSetting(R.string.pref_key_other_session_played_time, 0);
        Preferences.setLongSetting(R.string.pref_key_other_session_played_time,
                totalSessionPlayedTime + (mStopedAt - mStartedAt));

        // Zeroing both stops a later stop() without a new play() from counting the same interval
        // twice.
        mStartedAt = 0;
        mStopedAt = 0;
    }

    /**
     * Sends the provider one update broadcast with title, subtitle, state and the artwork as PNG
     * bytes; with no image the byte array is empty. Nothing is sent when getAppWidgetIds returns
     * null.
     */
    private void updateWidget() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = widgetManager.getAppWidgetIds(
                new ComponentName(getApplicationContext(), MyTunerWidgetProvider.class));

        if (appWidgetIds != null) {
            byte[] bitmapdata = new byte[0];

            Bitmap bitmap = getCurrentImage();

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bitmapdata = stream.toByteArray();
            }

            Intent widgetUpdateIntent = new Intent(getApplicationContext(), MyTunerWidgetProvider.class);
            widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            String title = getCurrentTitle();
            String subtitle = getCurrentSubtitle();

            widgetUpdateIntent.putExtra("MyTunerWidgetProvider.mTitle", title);
            widgetUpdateIntent.putExtra("MyTunerWidgetProvider.mSubitle", subtitle);
            widgetUpdateIntent.putExtra("MyTunerWidgetProvider.hasPlayable", mCurrentPlayable != null);
            widgetUpdateIntent.putExtra("MyTunerWidgetProvider.mImage", bitmapdata);
            widgetUpdateIntent.putExtra("MyTunerWidgetProvider.mPlayerState", mPlayerState);

            getApplicationContext().sendBroadcast(widgetUpdateIntent);
        }
    }

    /**
     * startForeground both posts the notification and keeps the service in the foreground. Calling
     * it again replaces the notification. When stopped, the service leaves the foreground and the
     * notification stays.
     */
    private void updateNotification() {
        String title = getCurrentTitle();
        String contentText = getCurrentSubtitle();

        Class<?> cls;

        // The notification opens the tablet or phone main activity. FLAG_CANCEL_CURRENT replaces
        // the previous PendingIntent for that request code.
        if (MyApplication.getInstance().isTablet()) {
            cls = TabletMainActivity.class;
        } else {
            cls = DrawerMainActivity.class;
        }

        Intent intent = new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, REQUEST_CODE_NOTIFICATION_OPEN_ACTIVITY, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setWhen(0);

        Notification notification = builder.build();

        notification = buildExpandedView(notification);

        startForeground(MEDIASERVICE_ID, notification);
        if (isStoped()) {
            stopForeground(false);
        }
    }

    /**
     * The launcher icon stands in when there is no cover. The subtitle goes under the album-artist
     * key.
     */
    private void updateRemoteControls() {
        RemoteControlClientCompat.MetadataEditorCompat metaEditor = mRemoteControlClientCompat.editMetadata(true);
        Bitmap cover = getCurrentImage();

        if (cover != null) {
            metaEditor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, cover);
        } else {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            metaEditor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, icon);
        }

        String title = getCurrentTitle();
        String subtitle = getCurrentSubtitle();

        metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, subtitle);

        metaEditor.apply();
    }

    /**
     * Same content as the small view, but with its own request codes, so the big view's buttons
     * get separate PendingIntents. Playing shows stop, loading shows the spinner, and any other
     * state shows play.
     */
    private void setupExpandedContentView(RemoteViews views) {
        if (mCurrentPlayable != null) {
            // setup coverart
            Bitmap bitmap = getCurrentImage();

            if (bitmap != null) {
                views.setImageViewBitmap(R.id.coverart, bitmap);
            } else {
                views.setImageViewResource(R.id.coverart, R.drawable.ic_launcher);
            }

            // setup title
            String title = getCurrentTitle();
            views.setTextViewText(R.id.title, title);

            // setup subtitle

            String subtitle = getCurrentSubtitle();
            views.setTextViewText(R.id.subtitle, subtitle);

            // setup play/stop
            if (isPlaying()) {
                views.setImageViewResource(R.id.play_pause, R.drawable.btn_stop_selector);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.pb_loading, View.GONE);
            } else if (isLoading()) {
                views.setImageViewResource(R.id.play_pause, R.drawable.player_icon_bg);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.pb_loading, View.VISIBLE);
            } else {
                views.setImageViewResource(R.id.play_pause, R.drawable.btn_play_selector);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.pb_loading, View.GONE);
            }
        } else {
            // With nothing open, the app name and a fixed message are shown and the play button is
            // hidden; close still works.
            views.setImageViewResource(R.id.coverart, R.drawable.ic_launcher);
            views.setTextViewText(R.id.title, getString(R.string.app_name));
            views.setTextViewText(R.id.subtitle, "Nothing to play right now");

            views.setViewVisibility(R.id.pb_loading, View.GONE);
            views.setViewVisibility(R.id.play_pause, View.GONE);
        }

        // setup on click intents

        // setup play/stop
        views.setOnClickPendingIntent(R.id.play_pause,
                createPendingIntent(REQUEST_CODE_NOTIFICATION_BIG_PLAY_STOP, CMD_PLAY_STOP));

        // setup close
        views.setOnClickPendingIntent(R.id.close,
                createPendingIntent(REQUEST_CODE_NOTIFICATION_BIG_CLOSE, CMD_CLOSE));
    }

    /**
     * Fills the collapsed layout with the same rules as setupExpandedContentView().
     */
    private void setupContentView(RemoteViews views) {
        if (mCurrentPlayable != null) {
            // setup coverart
            Bitmap bitmap = getCurrentImage();

            if (bitmap != null) {
                views.setImageViewBitmap(R.id.coverart, bitmap);
            } else {
                views.setImageViewResource(R.id.coverart, R.drawable.ic_launcher);
            }

            // setup title
            String title = getCurrentTitle();
            views.setTextViewText(R.id.title, title);

            // setup subtitle

            String subtitle = getCurrentSubtitle();
            views.setTextViewText(R.id.subtitle, subtitle);

            // setup play/stop
            if (isPlaying()) {
                views.setImageViewResource(R.id.play_pause, R.drawable.btn_stop_selector);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.pb_loading, View.GONE);
            } else if (isLoading()) {
                views.setImageViewResource(R.id.play_pause, R.drawable.player_icon_bg);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.pb_loading, View.VISIBLE);
            } else {
                views.setImageViewResource(R.id.play_pause, R.drawable.btn_play_selector);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.pb_loading, View.GONE);
            }
        } else {
            views.setImageViewResource(R.id.coverart, R.drawable.ic_launcher);
            views.setTextViewText(R.id.title, getString(R.string.app_name));
            views.setTextViewText(R.id.subtitle, "Nothing to play right now");

            views.setViewVisibility(R.id.pb_loading, View.GONE);
            views.setViewVisibility(R.id.play_pause, View.GONE);
        }

        // setup on click intents

        // setup play/stop
        views.setOnClickPendingIntent(R.id.play_pause,
                createPendingIntent(REQUEST_CODE_NOTIFICATION_PLAY_STOP, CMD_PLAY_STOP));

        // setup close
        views.setOnClickPendingIntent(R.id.close,
                createPendingIntent(REQUEST_CODE_NOTIFICATION_CLOSE, CMD_CLOSE));
    }

    /**
     * Builds a service intent that onStartCommand() decodes: action CMD plus the command extra.
     */
    private PendingIntent createPendingIntent(int code, String cmd) {
        Intent intent = new Intent(this, MediaService.class);
        intent.setAction(CMD);
        intent.putExtra(CMD, cmd);
        return PendingIntent.getService(this, code, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * All three variants send only within the app's process through LocalBroadcastManager.
     */
    public void notifyChange(String what) {
        Intent intent = new Intent(what);
        MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void notifyChange(String what, String paramName, int value) {
        Intent intent = new Intent(what);
        intent.putExtra(paramName, value);
        MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void notifyChange(String what, String paramName, String value) {
        Intent intent = new Intent(what);
        intent.putExtra(paramName, value);
        MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * True after a close (stop(true)) until the next open(); while set, mReceiver skips rebuilding
     * the notification on state and metadata changes.
     */
    private boolean mRemoveNotification = false;

    public void toggleCurrentPlayableAsFavorite() {
        UserSelectedEntitiesObject.togglePlayableAsFavorite(this, mCurrentPlayable);
    }

    public void toggleCurrentMusicAsFavorite() {
        if (mCurrentMusic != null) {
            UserSelectedEntitiesObject.togglePlayableAsFavorite(this, mCurrentMusic);
        } else if (mCurrentPlayable instanceof MusicObject) {
            toggleCurrentPlayableAsFavorite();
        }
    }

    /* ====================================================================================================
       ====================================================================================================
       ================================ AudioService ======================================================
       ====================================================================================================
       ==================================================================================================== */

    public static final int TRACK_ENDED = 1;
    public static final int SERVER_DIED = 3;

    /**
     * Focus changes are posted as FOCUSCHANGE with the change code in arg1, so MediaPlayerHandler
     * handles them in order with the fade messages.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            mMediaplayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };

    /**
     * Seconds timestamp of a drop while playing; 0 means nothing was playing at the drop.
     */
    private long mWasPlayingWhenConnectionDropAt;
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // With a timestamp of 0 the difference is the whole current time, far above 60, so
                // nothing reopens. A drop at 1000 and a reconnect at 1045 gives 45 and reopens a
                // radio.
                long secondsPassedWhenConnectionDropped = Utils.getCurrentTimeInSeconds() - mWasPlayingWhenConnectionDropAt;

                if (secondsPassedWhenConnectionDropped < RECONNECTION_TIMEOUT_SECONDS) {
                    if (mCurrentPlayable instanceof RadioObject) {
                        open(mCurrentPlayable);
                    }

                    mWasPlayingWhenConnectionDropAt = 0;
                }
            } else {
                // Any disconnect records the drop time only while playing; otherwise it resets to
                // 0.
                mWasPlayingWhenConnectionDropAt = (isPlaying()) ? Utils.getCurrentTimeInSeconds() : 0;
            }
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e(getClass().getName(), "buffering: " + percent + "%");
        notifyChange(BUFFER_CHANGED, BUFFERING_EXTRA, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "onCompletion()");

        // For a radio, an ended stream moves on. With no candidates left, the stream is marked
        // played, success is reported and the next playable opens. Otherwise the stream is marked
        // not played and playNext() tries the next one.
        if (mCurrentPlayable instanceof RadioObject) {
            if (!hasNextStream()) {
                if (mCurrentStream != null) {
                    mCurrentStream.setDidPlay(true);
                    mCurrentStream.reportSuccess();
                }

                open(mCurrentPlayable.getNextPlayable());
            } else {
                if (mCurrentStream != null) {
                    mCurrentStream.setDidPlay(false);
                }

                notifyChange(PLAY_NEXT);
            }
        } else {
            if (mCurrentStream != null) {
                mCurrentStream.setDidPlay(true);
            }

            // stop() keeps mCurrentPlayable, so the next playable is still reachable right after
            // it.
            stop();

            if (mCurrentPlayable != null) {
                open(mCurrentPlayable.getNextPlayable());
            }

        }
    }

    /**
     * Errors are only logged. A stream that never starts is passed over when the playNext()
     * timeout fires.
     */
    @Override
    public void onError(MediaPlayer mp, final int what, final int extra) {
        Log.e(TAG, "error: " + what + " - type: " + extra);
    }

    @Override
    public void onInfo(MediaPlayer mp, int what, int extra) {
        if (mp != null) {
            switch (what) {
                // The ICY title goes to Chromecast even when it is empty. A non-empty title marks
                // the stream as carrying metadata.
                case FFmpegMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    FFmpegMediaPlayer player = mp.getPlayer();
                    String metadata = (player != null) ? player.getIcyMetadata() : "";

                    ChromecastManager.getInstance().sendMetadataTitle(metadata);

                    if ((mCurrentStream != null) && (metadata != null) && !metadata.isEmpty()) {
                        mCurrentStream.setHasMetadata(true);
                    }

                    // On a real change, a radio first reports the song that just ended, with its
                    // start time. Then the new string and its start time are stored.
                    if ((metadata != null) && (!metadata.equals(mCurrentMetadataString))) {
                        if (mCurrentPlayable instanceof RadioObject) {
                            AppSongEventsObject.report(mCurrentPlayable.getId(),
                                    (mCurrentMusic != null) ? mCurrentMusic.mId : 0,
                                    mCurrentMetadataString, false,
                                    mCurrentMetadataSetAt);
                        }

                        mCurrentMetadataString = metadata;
                        mCurrentMetadataSetAt = Utils.getCurrentDate();
                        updateMetadata(mCurrentMetadataString);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Recording follows the song change: an automatic single-song record stops, and a manual one
     * is split. cancel(true) means a lookup started for an older title never delivers
     * onPostExecute, so only the newest lookup reaches onMetadataRetrieverPrepared().
     */
    private void updateMetadata(String request) {
        if (mShouldRecordOnlyNext && isRecording()) {
            stopRecording();
        } else if (isRecording()) {
            startOrUpdateRecording();
        }

        mCurrentMusic = null;

        if (mGetSongInfoTask != null) {
            mGetSongInfoTask.cancel(true);
            mGetSongInfoTask = null;
        }

        if (request != null && !request.isEmpty()) {
            mGetSongInfoTask = new GetSongInfoTask(this, this);
            mGetSongInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }

        notifyChange(METADATA_CHANGED);
    }

    /**
     * Static, holding the service explicitly. mCurrentVolume persists between messages so a fade
     * can continue from wherever the last one stopped.
     */
    private static class MediaPlayerHandler extends Handler {
        private final MediaService mService;
        private float mCurrentVolume = 1.0f;

        public MediaPlayerHandler(MediaService service) {
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOCUSCHANGE:
                    switch (msg.arg1) {
                        // Both permanent and transient losses stop playback fully. The flag is set
                        // only if sound was playing, so a later gain reopens only what the loss
                        // interrupted.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (mService.isPlaying()) {
                                mService.mPausedByTransientLossOfFocus = true;
                            }
                            mService.stop();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (mService.isPlaying()) {
                                mService.mPausedByTransientLossOfFocus = true;
                            }
                            mService.stop();
                            break;
                        // Ducking cancels any fade-up and starts fading down; return skips the
                        // outer break.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            removeMessages(FADEUP);
                            sendEmptyMessage(FADEDOWN);
                            return;
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            // A gain reopens the playable only after a loss that interrupted
                            // playback, then fades up from the current volume and clears the flag.
                            if (mService.mPausedByTransientLossOfFocus) {
                                mService.playCurrentPlayable();
                            }

                            removeMessages(FADEDOWN);
                            sendEmptyMessage(FADEUP);
                            mService.mPausedByTransientLossOfFocus = false;
                            break;
                        default:
                            break;
                    }
                    break;

                case FADEDOWN:
                    if (mService.mMediaPlayer != null) {
                        // Down by 0.05 every 10 ms: from 1.0 it reaches 0 in about 20 steps,
                        // roughly 200 ms, then clamps at 0.
                        mCurrentVolume -= .05f;
                        if (mCurrentVolume > 0.0f) {
                            this.sendEmptyMessageDelayed(FADEDOWN, 10);
                        } else {
                            mCurrentVolume = 0.0f;
                        }
                        mService.mMediaPlayer.setVolume(mCurrentVolume);
                    }
                    break;

                case FADEUP:
                    if (mService.mMediaPlayer != null) {
                        // Up by 0.01 every 10 ms: from 0 it reaches 1.0 in about 100 steps,
                        // roughly one second, then clamps at 1.
                        mCurrentVolume += .01f;
                        if (mCurrentVolume < 1.0f) {
                            this.sendEmptyMessageDelayed(FADEUP, 10);
                        } else {
                            mCurrentVolume = 1.0f;
                        }
                        mService.mMediaPlayer.setVolume(mCurrentVolume);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public URLWrapper getValidUrls(final String url) {
        List<String> streams = new ArrayList<>();

        String mms = String.format("(?i)%s", MMS);
        String http = String.format("(?i)%s", HTTP);

        if (url.toLowerCase(Locale.US).startsWith("http://")) {
            streams.add(url.replaceFirst(http, HTTP));
            streams.add(url.replaceFirst(http, MMSH));
            streams.add(url.replaceFirst(http, MMST));
        } else if (url.toLowerCase(Locale.US).startsWith("mms://")) {
            streams.add(url.replaceFirst(mms, MMSH));
            streams.add(url.replaceFirst(mms, MMST));
            streams.add(url.replaceFirst(mms, HTTP));
        } else {
            streams.add(url);
        }

        Log.e(TAG, "getValidUrls original: " + url);

        for (String s : streams) {
            Log.e(TAG, "getValidUrls(): " + s);
        }

        return new URLWrapper(streams);
    }

    @Override
    public void onMusicRetrieverPrepared(String feedUrl, final Playlist playlist) {
        if (playlist != null) {
            if (mItemsToPlay != null) {
                if (mCurrentStream == null) {
                    return;
                }

                List<PlaylistEntry> entries = playlist.getPlaylistEntries();
                List<String> unresolved = new ArrayList<>();
                // Entries run in reverse. For [A, B, C], resolved entries are added C, B, A, and
                // the metadata title ends up as the earliest entry that has one. The unresolved
                // URIs are reversed back, so they are added A, B, C.
                Collections.reverse(entries);

                for (PlaylistEntry entry : entries) {
                    boolean resolved;

                    if (entry.get("playable") != null) {
                        resolved = true;
                    } else {
                        resolved = false;
                    }

                    final String uri = entry.get("uri");
                    final String title = entry.get("title");

                    if ((title != null) && !title.isEmpty()) {
                        mCurrentMetadataString = title;
                    }

                    if (resolved) {
                        URLWrapper urlWrapper = getValidUrls(uri);

                        mCurrentStream.addResolved(urlWrapper);
                    } else {
                        unresolved.add(uri);
                    }
                }

                Collections.reverse(unresolved);
                for (String uri : unresolved) {
                    mCurrentStream.addUnresolved(new URLWrapper(uri));
                }
            }
        }

        notifyChange(PLAY_NEXT);
    }

    /**
     * Each call makes one attempt and then waits for onPrepared(), the timeout or a later
     * PLAY_NEXT. With no player, for instance after a stop, it just stops.
     */
    private void playNext() {
        stopTimeoutHandler();

        synchronized (this) {
            if ((mItemsToPlay == null) || (mMediaPlayer == null)) {
                stop(false);
                return;
            }

            if (hasNextStream()) {
                // A new wrapper is taken only when there is none or the current one failed.
                // hasNextStream() then implies the queue is not empty, so poll() returns a
                // wrapper.
                if ((mCurrentStream == null) || (mCurrentStream.didFail())) {
                    mCurrentStream = mItemsToPlay.poll();
                    mCurrentStream.setStartDateToNow();
                }

                if (mCurrentStream.hasResolved()) {
                    Log.e(TAG, "currentStream.hasResolved()");
                    URLWrapper urls = mCurrentStream.getNextResolved();

                    // Each resolved wrapper offers several URL variants. When all have been tried,
                    // or one already played, the wrapper is dropped and the loop moves on.
                    if (!urls.didPlay() && urls.hasNext()) {
                        String nextUrl = urls.getNextURL();

                        Log.e(TAG, "nextUrl: " + nextUrl);
                        mMediaPlayer.setDataSource(nextUrl, mCurrentPlayable);
                        setTimeoutHandler();
                    } else {
                        mCurrentStream.removeNextResolved();
                        notifyChange(PLAY_NEXT);
                    }
                } else if (mCurrentStream.hasUnresolved()) {
                    Log.e(TAG, "currentStream.hasUnresolved()");

                    try {
                        URLWrapper unresolvedUri = mCurrentStream.getNextUnresolved();
                        mCurrentStream.removeNextUnresolved();

                        String uri = unresolvedUri.getNextURL();

                        // Null or already processed URIs are skipped; this keeps a playlist that
                        // refers to itself from resolving forever.
                        if ((uri == null) || (mProcessedUrls.contains(uri))) {
                            notifyChange(PLAY_NEXT);
                            return;
                        }

                        mProcessedUrls.add(uri);

                        Log.e(getClass().getName(), "processed url: " + uri);

                        // Only one resolution runs at a time; its result comes back through
                        // onMusicRetrieverPrepared().
                        if (mDetermineActionTask != null) {
                            mDetermineActionTask.cancel(true);
                            mDetermineActionTask = null;
                        }

                        mDetermineActionTask = new DetermineActionTask(uri, this);
                        mDetermineActionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (EmptyStackException e) {
                        reportError(mCurrentStream, "The stream could not play", true, false, false);
                        notifyChange(PLAY_NEXT);
                    }
                } else {
                    reportError(mCurrentStream, "The stream could not play", true, false, false);
                    notifyChange(PLAY_NEXT);
                }
            } else {
                // Nothing left to try: playback stops and the error is broadcast with a
                // user-visible message.
                stop(false);
                reportError(mCurrentStream, "The radio could not play", true, true, true);
            }
        }
    }

    /**
     * The handler is created lazily on the calling thread, which is the main thread when
     * playNext() calls it. Earlier timeouts are cleared, so only the newest attempt is timed.
     */
    private void setTimeoutHandler() {
        if (mTimeoutHandler == null) {
            mTimeoutHandler = new Handler();
        }

        stopTimeoutHandler();

        mTimeoutHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if ((mMediaPlayer != null) && (!mMediaPlayer.isPlaying())) {
                            notifyChange(PLAY_NEXT);
                        }
                    }
                }, TIMEOUT);
    }

    /**
     * Only radios report success, both on the stream and to analytics.
     */
    private void reportSuccess(StreamWrapper stream) {
        if (mCurrentPlayable instanceof RadioObject) {
            String action = mCurrentPlayable.toString();

            if (stream != null) {
                stream.reportSuccess();
                AnalyticsManager.getInstance().reportEvent("SUCCESS", "radio did play", action, 0);
            }
        }
    }

    /**
     * The three flags choose the reports: the stream's own error report (only if the stream
     * failed), the analytics event, and the error broadcast for the UI. The stream and analytics
     * reports run only for radios or when the network is available.
     */
    private void reportError(StreamWrapper stream, String message,
                             boolean trigger_stream_object_block, boolean report_analytics_block, boolean show_error) {
        if (show_error) {
            notifyChange(ERROR_OCCURRENCE, ERROR_EXTRA, getString(R.string.trans_general_play_error));
        }

        if ((mCurrentPlayable instanceof RadioObject) || (MyApplication.getInstance().isNetworkAvailable())) {
            if ((stream != null) && (stream.didFail()) && (trigger_stream_object_block)) {
                stream.reportError(message, mCurrentPlayable.getTitle(true).toString());
            }

            if ((stream != null) && (report_analytics_block)) {
                String action;

                if (mCurrentPlayable != null) {
                    action = mCurrentPlayable.toString();
                } else {
                    action = "NO_PLAYABLE";
                }

                AnalyticsManager.getInstance().reportEvent("ERROR", message, action, 0);
            }
        }
    }
    
    private StreamWrapper mCurrentStream;
    /**
     * Start time of the current metadata string, passed to AppSongEventsObject.report() when that
     * song ends.
     */
    private Date mCurrentMetadataSetAt;

    @Override
    public void onMetadataRetrieverPrepared(final MusicObject music) {
        mCurrentMusic = music;

        if (mCurrentMusic != null) {
            UserSelectedEntitiesObject.createRecent(this, music);
        }

        notifyChange(METADATA_CHANGED);

        if (mShouldRecordOnlyNext && isRecording()) {
            stopRecording();
        } else if (isRecording()) {
            startOrUpdateRecording();
        } else {
            startAutoRecord();
        }
    }
    
    /**
     * False only when the queue is empty and the current wrapper is missing or failed. For
     * example, an empty queue with a working current wrapper still counts as having a next stream.
     */
    private boolean hasNextStream() {
    	if (mItemsToPlay.isEmpty()) {
    		if ((mCurrentStream == null) || (mCurrentStream.didFail())) {
    			return false;
    		}
    	}
    	
    	return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mCurrentStream != null) {
            mCurrentStream.setDidPlay(true);
            mCurrentStream.setPlayDateToNow();
            mCurrentStream.removeNextResolved();
        }

        play();
        queueNextLimitMessage();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

}
