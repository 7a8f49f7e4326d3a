package com.garlano.ituner.navigation.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garlano.ituner.data.objects.Playable;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

import java.lang.ref.WeakReference;

/**
 * Player screen with play/stop, hold-to-seek and previous/next controls. All state comes from the
 * static MediaService.sService, and the methods that use it do nothing while it is null.
 */
public class CarPlayerFragment extends Fragment {

    /**
     * Seek forward or back iteration wait time
     */
    private static final int SEEK_DELAY = 100;

    /**
     * Seek forward or back finite seek delta
     */
    private static final int SEEK_DELTA = 2000;

    /**
     * Seek back message
     */
    private static final int SEEK_BACK = 1;

    /**
     * Seek front message
     */
    private static final int SEEK_FRONT = 2;

    /**
     * Local broadcast actions that move to the next or previous playlist item while this fragment
     * is started.
     */
    public static final String BROADCAST_CAR_PLAY_NEXT = "com.garlano.ituner.BROADCAST_CAR_PLAY_NEXT";

    public static final String BROADCAST_CAR_PLAY_PREV = "com.garlano.ituner.BROADCAST_CAR_PLAY_PREV";

    /**
     * Private handler used to process differed events
     */
    private final CarPlayerHandler mHandler;

    /**
     * Service broadcast receiver
     */
    private BroadcastReceiver mMediaListener;

    /**
     * View click listener
     */
    private OnClickListener mOnClickListener;
    /**
     * View touch listener
     */
    private OnTouchListener mOnTouchListener;

    /**
     * TextView used to display title
     */
    private TextView mTvTitle;

    /**
     * TextView used to display subtitle/metadata
     */
    private TextView mTvSubtitle;

    /**
     * ImageButton used to request playing
     */
    private ImageButton mIbPlay;
    /**
     * ImageButton used to request stop
     */
    private ImageButton mIbStop;
    /**
     * ImageButton used to request seeking back
     */
    private ImageButton mIbRewind;
    /**
     * ImageButton used to request seeking front
     */
    private ImageButton mIbFastForward;
    /**
     * ImageButton used to play the previous item of the playlist
     */
    private ImageButton mIbPrevious;
    /**
     * ImageButton used to play the next item of the playlist
     */
    private ImageButton mIbNext;

    /**
     * Handler that keeps seeking while a seek button is held
     */
    private static class CarPlayerHandler extends Handler {

        /**
         * A weak reference, so a queued seek message cannot keep a destroyed fragment alive.
         * Messages that arrive after it is collected are dropped.
         */
        private final WeakReference<CarPlayerFragment> mFragment;

        CarPlayerHandler(CarPlayerFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CarPlayerFragment fragment = mFragment.get();
            if (fragment == null) return;

            if (msg.what == SEEK_BACK || msg.what == SEEK_FRONT) {
                // Each message seeks once and queues itself again. Holding a button therefore
                // moves SEEK_DELTA every SEEK_DELAY: 2000 ms per 100 ms, or twenty times real
                // time. A false from seek ends the loop.
                if (fragment.seek(msg.what)) fragment.queueNextSeek(SEEK_DELAY, msg.what);
            }
        }
    }

    /**
     * Updates the player views on media and playlist broadcasts
     */
    private class MediaListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_CAR_PLAY_PREV.equals(action)) {
                goToPrevious();
            } else if (BROADCAST_CAR_PLAY_NEXT.equals(action)) {
                goToNext();
            } else if ("com.apgeneration.ituner.bufferchanged".equals(action)) {
                // This is -1 when the broadcast carries no percent, and updatePlayerProgress
                // treats it like 100.
                updatePlayerProgress(intent.getIntExtra(MediaService.BUFFERING_EXTRA, -1));
            } else {
                // Every other registered action refreshes both the buttons and the titles.
                updateButtons();
                updatePlayerTitles();
            }
        }
    }

    /**
     * Handles the play, stop, previous and next buttons
     */
    private class ClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ib_car_previous) {
                goToPrevious();
            } else if (id == R.id.ib_car_next) {
                goToNext();
            } else {
                MediaService serviceState = MediaService.sService;
                if (serviceState == null) return;

                if (id == R.id.ib_car_play) {
                    // Play reopens whatever playable the service currently holds.
                    serviceState.open(serviceState.getCurrentPlayable());
                } else if (id == R.id.ib_car_stop) {
                    serviceState.stop();
                }
            }
        }
    }

    /**
     * Starts seeking when a seek button is pressed and stops when it is released
     */
    private class TouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the two seek buttons get this listener. Any view other than rewind seeks
            // forward, and the message code also serves as the direction.
            int what = v.getId() == R.id.ib_car_rewind ? SEEK_BACK : SEEK_FRONT;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (seek(what)) queueNextSeek(SEEK_DELAY, what);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Removing the pending message stops the repeat loop when the button is
                    // released or the touch is cancelled.
                    mHandler.removeMessages(what);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event to the button, so its pressed state and clicks
            // still work.
            return false;
        }
    }

    /**
     * Creates a new Car Player Fragment with it's private handler
     */

    public CarPlayerFragment() {
        // Fragments are re-created through this public no-argument constructor, so the listeners
        // and the handler are set up here.
        mMediaListener = new MediaListener();
        mOnClickListener = new ClickListener();
        mHandler = new CarPlayerHandler(this);
        mOnTouchListener = new TouchListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_player, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // Each listener is attached only if the layout has that button. Later methods null-check
        // every view for the same reason.
        if (view != null) {
            // Get TextViews
            mTvTitle = (TextView) view.findViewById(R.id.tv_metadata_title);
            mTvSubtitle = (TextView) view.findViewById(R.id.tv_metadata_subtitle);
            // Get ImageButtons
            mIbPlay = (ImageButton) view.findViewById(R.id.ib_car_play);
            if (mIbPlay != null) mIbPlay.setOnClickListener(mOnClickListener);
            mIbStop = (ImageButton) view.findViewById(R.id.ib_car_stop);
            if (mIbStop != null) mIbStop.setOnClickListener(mOnClickListener);
            mIbRewind = (ImageButton) view.findViewById(R.id.ib_car_rewind);
            if (mIbRewind != null) mIbRewind.setOnTouchListener(mOnTouchListener);
            mIbFastForward = (ImageButton) view.findViewById(R.id.ib_car_fast_forward);
            if (mIbFastForward != null) mIbFastForward.setOnTouchListener(mOnTouchListener);
            mIbPrevious = (ImageButton) view.findViewById(R.id.ib_car_previous);
            if (mIbPrevious != null) mIbPrevious.setOnClickListener(mOnClickListener);
            mIbNext = (ImageButton) view.findViewById(R.id.ib_car_next);
            if (mIbNext != null) mIbNext.setOnClickListener(mOnClickListener);

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update the UI
        updateButtons();
        updatePlayerTitles();
        // Set media broadcast listener
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.apgeneration.ituner.playstatechanged");
        filter.addAction("com.apgeneration.ituner.recordstatechanged");
        filter.addAction("com.apgeneration.ituner.metadatachanged");
        filter.addAction("com.apgeneration.ituner.bufferchanged");
        filter.addAction("com.apgeneration.ituner.errorocurrence");
        filter.addAction("com.garlano.ituner.UserSelectedEntities.favoritesUpdated");
        filter.addAction("com.garlano.ituner.BROADCAST_CAR_PLAYLIST_CHANGED");
        filter.addAction(BROADCAST_CAR_PLAY_PREV);
        filter.addAction(BROADCAST_CAR_PLAY_NEXT);

        // The receiver is registered only between onStart and onStop, so broadcasts sent while
        // stopped are missed. The updates above bring the views up to date first.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMediaListener, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister from media broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaListener);
    }

    /**
     * Private method that posts delayed messages
     *
     * @param delay Delay before the message is sent, in milliseconds
     * @param msg   Message code
     */
    private void queueNextSeek(long delay, int msg) {
        // Get current Service's State
        MediaService serviceState = MediaService.sService;

        // If service doesn't exist or user isn't listening to anything (state 2 is playing), return
        if (serviceState == null || serviceState.getPlayerState() != MediaService.PLAYER_STATE_PLAYING) return;

        // Create a messages based on msg and get its args
        Message message = mHandler.obtainMessage(msg);

        // Drops any pending message with this code, so at most one seek per direction is queued.
        mHandler.removeMessages(msg);

        // Post Message with current delay
        mHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Seeks the current played song, if any, using the service tools
     *
     * @param direction Direction: SEEK_FRONT for forward, anything else to rewind
     * @return Seek status
     */
    private boolean seek(int direction) {
        // Get current Service's State
        MediaService serviceState = MediaService.sService;

        // If service doesn't exist, return false
        if (serviceState == null) return false;

        // If service is not playing (state 2), return false
        if (serviceState.getPlayerState() != MediaService.PLAYER_STATE_PLAYING) return false;

        // Get the Duration of the media playing
        int duration = serviceState.getDuration();

        // Get next play position
        int pos = serviceState.getCurrentPosition() + (direction == SEEK_FRONT ? SEEK_DELTA : -SEEK_DELTA);

        // Check if it's on range or if it needs to start again
        if (pos >= 0 && pos <= duration) {
            // A step that stays within the duration keeps the loop going. Past either end it clamps:
            // at 59000 ms of 60000, a forward step gives 61000, so it seeks to 60000 and returns
            // false to stop repeating; a rewind below 0 seeks to 0.
            serviceState.seekTo(pos);
            return true;
        } else {
            serviceState.seekTo(pos < 0 ? 0 : duration);
            return false;
        }
    }

    /**
     * Private method used to sync current respective view (if visible) to current state of the app
     */
    private void updateButtons() {
        // Get current Service's State
        MediaService serviceState = MediaService.sService;

        // If service state is not null
        if (serviceState != null) {

            // Get current player state
            int playerState = serviceState.getPlayerState();

            // Update play / stop buttons (state 2 is playing, 1 is loading)
            if (mIbStop != null && mIbPlay != null) {
                if (playerState == MediaService.PLAYER_STATE_PLAYING || playerState == MediaService.PLAYER_STATE_LOADING) {
                    mIbStop.setVisibility(View.VISIBLE);
                    mIbPlay.setVisibility(View.INVISIBLE);
                } else {
                    mIbStop.setVisibility(View.INVISIBLE);
                    mIbPlay.setVisibility(View.VISIBLE);
                }
            }

            // Update rewind / forward buttons
            Playable playable = serviceState.getCurrentPlayable();

            // The seek buttons show only while playing a source whose flags have bit 1 set.
            // Otherwise they are INVISIBLE and keep their layout space.
            if (mIbRewind != null && mIbFastForward != null && playable != null) {
                // Flag 1 marks a source with timing
                if (playerState == MediaService.PLAYER_STATE_PLAYING && (playable.getPlayerTypeFlags() & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE) {
                    mIbRewind.setVisibility(View.VISIBLE);
                    mIbFastForward.setVisibility(View.VISIBLE);
                } else {
                    mIbRewind.setVisibility(View.INVISIBLE);
                    mIbFastForward.setVisibility(View.INVISIBLE);
                }
            }

            // Update next button
            if (mIbNext != null) {
                // Next and previous are disabled and dimmed to 20% when there is no current
                // playable or the playlist has nothing in that direction.
                final boolean hasNext = playable != null && CarPlaylistManager.getInstance().hasNext(playable);
                mIbNext.setEnabled(hasNext);
                mIbNext.setAlpha(hasNext ? 1f : 0.2f);
            }

            // Update previous button
            if (mIbPrevious != null) {
                final boolean hasPrevious = playable != null && CarPlaylistManager.getInstance().hasPrevious(playable);

                mIbPrevious.setEnabled(hasPrevious);
                mIbPrevious.setAlpha(hasPrevious ? 1f : 0.2f);
            }
        }
    }

    /**
     * Private method used to sync current respective view (if visible) to current state of the app, with a percentage for live
     * content
     *
     * @param percent Percent loaded of the current live content
     */
    private void updatePlayerProgress(int percent) {
        // Broadcasts can arrive while the fragment is not attached, and getActivity and getString
        // need it attached.
        if (isAdded()) {
            // Check if Media Service exists
            MediaService serviceState = MediaService.sService;
            if (serviceState != null) {
                // Check if it's playing anything
                Playable playable = serviceState.getCurrentPlayable();
                if (playable != null) {

                    int currentTimingFlag = playable.getPlayerTypeFlags();
                    // Check if it is a Timing enabled source
                    if (mTvSubtitle != null) {
                        // Check if it has timing flags enabled
                        if ((currentTimingFlag & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE && serviceState.isPlaying()) {

                            // Get current time and duration
                            String currentTimeString = Utils.makeTimeString(
                                    getActivity(),
                                    serviceState.getCurrentPosition() / 1000);
                            // Positions come in milliseconds and are turned into whole seconds
                            // before formatting.
                            String durationTimeString = Utils.makeTimeString(
                                    getActivity(),
                                    serviceState.getDuration() / 1000);
                            // If progress doesn't exist, show current time/duration
                            if (percent == -1 || percent == 100) {
                                // A percent of -1 (none in the broadcast) or 100 (fully buffered)
                                // shows just "current / duration". Any other value is appended in
                                // brackets.
                                mTvSubtitle.setText(String.format("%s / %s", currentTimeString, durationTimeString));
                            } else {
                                // Else, add % to it
                                mTvSubtitle.setText(String.format("%s / %s (%s%%)",
                                        currentTimeString,
                                        durationTimeString,
                                        "" + percent));
                            }
                            // Check if it is a non timing enabled source
                        } else if ((serviceState.isPlaying() || serviceState.isLoading()) && percent != 100 && percent != -1) {
                            // A source without timing shows a percentage only while buffering is
                            // incomplete. Otherwise it falls back to the loading text or the
                            // normal titles.
                            mTvSubtitle.setText(getString(R.string.trans_general_loading_percentage, percent));
                        } else if (serviceState.isLoading()) {
                            mTvSubtitle.setText(getString(R.string.trans_general_loading));
                        } else{
                            updatePlayerTitles();
                        }
                    }
                }
            }
        }
    }

    /**
     * Private method used to sync current respective views (if visible) to current state of the app
     */
    private void updatePlayerTitles() {
        MediaService serviceState = MediaService.sService;

        // Check if the service is currently working
        if (serviceState != null) {
            // Check if it's currently playing something
            Playable playable = serviceState.getCurrentPlayable();

            // Updating title name with current playable / media name
            // If media name doesn't exist, sub title will contain it

            CharSequence charSequence = "";

            // Without a playable, both lines are set to empty text.
            if (playable != null) charSequence = playable.getTitle(true);

            if (mTvTitle != null) mTvTitle.setText(charSequence);

            // Updating sub title with current playable / media sub title
            String currentTrack = serviceState.getCurrentMetadataString();
            charSequence = "";

            if (playable != null) charSequence = playable.getSubTitle(true);

            if (mTvSubtitle != null) {
                // The service's metadata string, when present, takes precedence over the
                // playable's subtitle.
                if (currentTrack == null) {
                    mTvSubtitle.setText(charSequence);
                } else {
                    // User is listening to a station
                    mTvSubtitle.setText(currentTrack);
                }
            }
        }
    }
    public void goToNext() {
        MediaService serviceState = MediaService.sService;
        if (serviceState == null) return ;

        Playable current = serviceState.getCurrentPlayable();
        // Shared by the next button and the next broadcast. The previous action below mirrors it.
        serviceState.open(CarPlaylistManager.getInstance().getNext(current));
    }
    public void goToPrevious() {
        MediaService serviceState = MediaService.sService;
        if (serviceState == null) return ;

        Playable current = serviceState.getCurrentPlayable();
        serviceState.open(CarPlaylistManager.getInstance().getPrevious(current));
    }

}
