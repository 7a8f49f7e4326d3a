/*
 * Drives MediaService directly through open and onStartCommand commands, and indirectly through
 * MediaButtonIntentReceiver, AlarmScheduler, the audio focus listener and the home-screen widget,
 * with streams served by LocalServer. setUp installs the database, picks the top-ranked radio and
 * sets up a new service. tearDown stops and destroys that service, so tests that destroy it
 * themselves set up a replacement to keep tearDown valid. The last tests cover the package's
 * MediaPlayer and StreamWrapper classes on their own. waitFor idles the main looper until a
 * condition holds, because playback starts asynchronously after open.
 */
package com.garlano.ituner.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.AppPlaybackEventsObject;
import com.garlano.ituner.data.objects.MusicObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.StreamObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.media.service.MediaButtonIntentReceiver;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.ituner.widget.MyTunerWidgetProvider;
import com.garlano.itunerlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    private MediaService mService;
    /**
     * The top-ranked visible radio from the installed database, played by most tests.
     */
    private RadioObject mRadio;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the whole class, unlike the database and the service, which setUp renews
        // for every test.
        LocalServer.start();
    }

    @Before
    public void setUp() {
        MyApplication.getInstance().initializeDatabase();
        mRadio = RadioObject.getTopRadios(1).get(0);
        mService = Robolectric.setupService(MediaService.class);
    }

    @After
    public void tearDown() {
        // Stopping before onDestroy makes the destroy path run from a stopped state whatever the
        // test left playing.
        mService.stop(true);
        mService.onDestroy();
    }

    /**
     * Waits against a 20 s clock deadline, not an iteration count, idling the main looper on every
     * pass. It throws AssertionError if the condition is still false when the deadline passes.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Builds an intent with action CMD and the command string in the extra of the same name, then
     * calls onStartCommand directly, since Robolectric does not deliver started services on its
     * own.
     */
    private void command(String command) {
        mService.onStartCommand(new Intent(mService, MediaService.class).setAction(MediaService.CMD)
                .putExtra(MediaService.CMD, command), 0, 1);
    }

    private void playRadio() throws Exception {
        // open sets the loading state at once, and playing follows only after the stream has been
        // prepared, so the two are checked separately.
        mService.open(mRadio);
        assertTrue(mService.isLoading());
        waitFor(() -> mService.isPlaying());
    }

    @Test
    public void radioPlaysWithStreamTitleNotificationAndWidget() throws Exception {
        playRadio();
        waitFor(() -> mService.getCurrentMetadataString() != null);

        NotificationManager notifications = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 2 must be posted while the service is in the foreground.
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertFalse(shadowOf(mService).isForegroundStopped());
        Intent widget = null;
        // Keeps the last widget update broadcast, which carries the most recent title and player
        // state.
        for (Intent broadcast : shadowOf(MyApplication.getInstance()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction())) {
                widget = broadcast;
            }
        }
        assertEquals(MyTunerWidgetProvider.class.getName(), widget.getComponent().getClassName());
        assertEquals(mService.getCurrentTitle(), widget.getStringExtra(MyTunerWidgetProvider.EXTRA_TITLE));
        assertEquals(MediaService.PLAYER_STATE_PLAYING, widget.getIntExtra(MyTunerWidgetProvider.EXTRA_PLAYER_STATE, -1));
        // Playing stores the radio as the previous radio, which the last-radio alarm path reads.
        assertEquals(mRadio.mId, Preferences.getLongSetting(R.string.pref_key_other_previous_radio_id, -1));
    }

    @Test
    public void streamTitleIsLookedUpAsTheCurrentSong() throws Exception {
        playRadio();
        waitFor(() -> mService.getCurrentMusic() != null);
        // The stream's metadata must contain the name of the song it was matched to, and that name
        // becomes the title.
        assertTrue(mService.getCurrentMetadataString().contains(mService.getCurrentMusic().mName));
        assertEquals(mService.getCurrentMusic().mName, mService.getCurrentTitle());
    }

    @Test
    public void notificationPlayStopAndClose() throws Exception {
        playRadio();
        // The first CMD_PLAY_STOP stops playback, the second one resumes it, and CMD_CLOSE then
        // stops it and removes the notification.
        command(MediaService.CMD_PLAY_STOP);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.isStoped());
        // Stopped: the notification stays, the service is no longer in the foreground.
        NotificationManager notifications = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertTrue(shadowOf(mService).isForegroundStopped());

        command(MediaService.CMD_PLAY_STOP);
        waitFor(() -> mService.isPlaying());
        command(MediaService.CMD_CLOSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.isStoped());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void headsetKeyTogglesPlayback() throws Exception {
        playRadio();
        // The same single ACTION_DOWN headset key is delivered twice. The first delivery stops
        // playback, and the second resumes the same radio.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        new MediaButtonIntentReceiver().onReceive(mService, key);
        assertTrue(mService.isStoped());
        new MediaButtonIntentReceiver().onReceive(mService, key);
        waitFor(() -> mService.isPlaying());
        assertEquals(mRadio.mId, mService.getCurrentPlayable().getId());
    }

    @Test
    public void focusLossStopsAndGainResumes() throws Exception {
        playRadio();
        AudioManager audio = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last focus request the service made, so the test calls
        // exactly what the system would.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.isStoped());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> mService.isPlaying());
    }

    @Test
    public void alarmPlaysTheAlarmRadioAndRearmsAWeekLater() throws Exception {
        Preferences.setStringSetting(R.string.pref_key_alarm_radio, String.valueOf(mRadio.mId));
        // AlarmScheduler receives a requestCode of 2 and must start the service with the "ALARM"
        // command and schedule the next alarm.
        new AlarmScheduler().onReceive(mService, new Intent().putExtra("requestCode", 2));

        Intent started = shadowOf(MyApplication.getInstance()).getNextStartedService();
        assertEquals("ALARM", started.getStringExtra(MediaService.CMD));
        boolean weekLater = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            // 6L*24*3600*1000 = 518,400,000 ms, six days. Any alarm later than now plus six days
            // counts as the weekly rearm, allowing for a trigger time somewhat under a full seven
            // days.
            weekLater |= alarm.triggerAtTime > System.currentTimeMillis() + 6L * 24 * 3600 * 1000;
        }
        assertTrue(weekLater);

        // The started intent is handed to the service by hand, which runs the alarm command.
        mService.onStartCommand(started, 0, 1);
        waitFor(() -> mService.isPlaying());
        assertEquals(mRadio.mId, mService.getCurrentPlayable().getId());
    }

    @Test
    public void alarmWithTheLastRadioPlaysItWithPlayOnStartOff() throws Exception {
        // Play-on-start is turned off, yet the alarm must still play the stored previous radio.
        Preferences.setBooleanSetting(R.string.pref_key_auto_start, false);
        Preferences.setLongSetting(R.string.pref_key_other_previous_radio_id, mRadio.mId);
        command(MediaService.CMD_ALARM);
        waitFor(() -> mService.isPlaying());
        assertEquals(mRadio.mId, mService.getCurrentPlayable().getId());
    }

    /** As the widget host does: a provider's update reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the update to every widget id of the provider, so getViewFor sees the views
            // that the service pushed through the provider-level call.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ShadowWidgetHost.class)
    public void widgetFavouriteButtonTogglesThePlayingRadioAsFavourite() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(mService);
        // Binds a widget of widget_layout to the provider so its favourite button can be clicked.
        int widget = shadowOf(widgets).createWidget(MyTunerWidgetProvider.class, R.layout.widget_layout);
        playRadio();
        // The first click makes the playing radio a favourite, and the second removes it.
        for (boolean favourite : new boolean[] {true, false}) {
            shadowOf(widgets).getViewFor(widget).findViewById(R.id.btn_favorite).performClick();
            // The click only records a service start, so its intent is fed to onStartCommand
            // before the check.
            mService.onStartCommand(shadowOf(MyApplication.getInstance()).getNextStartedService(), 0, 1);
            assertEquals(favourite, UserSelectedEntitiesObject.isFavorite(mRadio));
        }
    }

    @Test
    public void recordingStaysLockedInTheFreeBuild() throws Exception {
        playRadio();
        // Recording stays off after the toggle.
        mService.toggleRecording();
        assertFalse(mService.isRecording());
    }

    @Test
    public void unknownRadioFromIntentDoesNotPlay() {
        // No radio has id 999999, so the service must end stopped with no current playable.
        mService.onStartCommand(new Intent(mService, MediaService.class).setAction(MediaService.CMD)
                .putExtra(MediaService.CMD, MediaService.CMD_RADIO_FROM_INTENT).putExtra("intent_radio_id", 999999), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.isStoped());
        assertNull(mService.getCurrentPlayable());
    }

    @Test
    public void playableWithoutUrlEndsStoppedInsteadOfLoadingForever() {
        // The song has no stream address, so opening it must fall back to the stopped state.
        MusicObject song = new MusicObject();
        song.mId = 1;
        song.mName = "Song";
        song.mArtist = "Artist";
        mService.open(song);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.isStoped());
    }

    @Test
    public void destroyedServiceIsNoLongerReachable() {
        mService.onDestroy();
        // onDestroy clears the static sService. A new service is set up so tearDown has a live one
        // to stop.
        assertNull(MediaService.sService);
        mService = Robolectric.setupService(MediaService.class);
    }

    @Test
    public void destroyWhileLoadingReleasesTheWakeAndWifiLocks() {
        // The service is destroyed while it is still loading, so the locks it holds for loading
        // must be released as well.
        mService.open(mRadio);
        assertTrue(mService.isLoading());
        mService.onDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((WifiManager) mService.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        mService = Robolectric.setupService(MediaService.class);
    }

    @Test
    public void newSourceReleasesTheOldPlayerAndAReleasedPlayerTakesANewSource() throws Exception {
        final List<android.media.MediaPlayer> created = new ArrayList<>();
        // Collects every android.media.MediaPlayer that Robolectric creates, in order, so their
        // states can be inspected afterwards.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                created.add(player);
            }
        });
        // MediaPlayer here is the package's own class. android.media.MediaPlayer is always written
        // in full.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(new FileDescriptor(), 0, 1, true);
        // The second source must end created[0], leaving created[1] as the current player.
        player.setDataSource(new FileDescriptor(), 0, 1, true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(0)).getState());

        player.release();
        // release ends created[1] asynchronously, hence the wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(created.get(1)).getState() == ShadowMediaPlayer.State.END;
            }
        });
        // After release, a new source must get a fresh created[2] in the IDLE state.
        player.setDataSource(new FileDescriptor(), 0, 1, true);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(created.get(2)).getState());
    }

    @Test
    public void exhaustedStreamRecordsItsErrorType() {
        // The stream is built from the radio's first stream id and an address on the local server.
        StreamWrapper stream = new StreamWrapper(StreamObject.getAllForRadio(mRadio.mId).get(0).mId, new URLWrapper("http://127.0.0.1:47810/none"));
        stream.setStartDateToNow();
        // Removing the next unresolved entry before reportError leads it to write a playback
        // event.
        stream.removeNextUnresolved();
        stream.reportError("The stream could not play", mRadio.getTitle(true).toString());
        List<AppPlaybackEventsObject> events = AppPlaybackEventsObject.getAll();
        // The last event is the one reportError just wrote, and it must carry both strings.
        AppPlaybackEventsObject event = events.get(events.size() - 1);
        assertEquals("The stream could not play", event.mErrorDomain);
        assertEquals(mRadio.getTitle(true).toString(), event.mErrorDescription);
    }
}
