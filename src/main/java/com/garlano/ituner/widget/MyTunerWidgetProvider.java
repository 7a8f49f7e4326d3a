/*
 * Home-screen widget that shows the radio now playing, with play/stop, favourite and open-app
 * actions. The app sends ACTION_APPWIDGET_UPDATE broadcasts that carry the title, subtitle,
 * artwork bytes, a has-playable flag and the player state. onReceive copies these into fields
 * before the base class runs onUpdate, which rebuilds the whole RemoteViews from them and pushes
 * it to every placed instance. Button taps become MediaService command intents, and a tap anywhere
 * else opens the phone or tablet main activity.
 */
package com.garlano.ituner.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.activities.DrawerMainActivity;
import com.garlano.ituner.activities.TabletMainActivity;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;

public class MyTunerWidgetProvider extends AppWidgetProvider {

    /**
     * Intent extra keys; the sender must use these exact strings.
     */
    public static final String
            EXTRA_TITLE = "MyTunerWidgetProvider.mTitle",
            EXTRA_SUBTITLE = "MyTunerWidgetProvider.mSubitle",
            EXTRA_IMAGE = "MyTunerWidgetProvider.mImage",
            EXTRA_HAS_PLAYABLE = "MyTunerWidgetProvider.hasPlayable",
            EXTRA_PLAYER_STATE = "MyTunerWidgetProvider.mPlayerState";

    /**
     * Separate request codes stop the PendingIntents from replacing each other, because the play
     * and favourite intents differ only in their extras, which don't count when intents are
     * compared.
     */
    private static final int REQUEST_CODE_WIDGET_OPEN_ACTIVITY = 6;
    private static final int REQUEST_CODE_WIDGET_PLAY_STOP = 7;
    private static final int REQUEST_CODE_WIDGET_FAVORITE = 8;

    /**
     * A manifest receiver gets a new instance for each broadcast. So an onEnabled, or an update
     * without the app's extras, sees these defaults and draws the idle layout.
     */
    private String mTitle = "";
    private String mSubtitle = "";
    private Bitmap mImage;
    private boolean mHasPlayable = false;
    private int mPlayerState = 0;

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so the
     * command extra is always the current one.
     */
    private PendingIntent
    createServicePendingIntent(Context context, int requestCode, String command) {
        Intent intent = new Intent(context, MediaService.class);
        intent.setAction("NOTIFICATION_COMMAND");
        intent.putExtra("NOTIFICATION_COMMAND", command);
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent
    createActivityPendingIntent(Context context) {
        Class<?> className;

        // Open the tablet or phone main activity
        if (MyApplication.getInstance().isTablet())
            className = TabletMainActivity.class;
        else
            className = DrawerMainActivity.class;

        // NEW_TASK is needed because the activity is started from outside any activity.
        Intent intent = new Intent(context, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, REQUEST_CODE_WIDGET_OPEN_ACTIVITY,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Builds the full view state on every call, because updateAppWidget replaces the previous
     * RemoteViews for all instances.
     */
    private void updateWidget(Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        // Update the configuration of the widget
        if (mHasPlayable) {
            remoteViews.setViewVisibility(R.id.btn_favorite, View.VISIBLE);
            // Falls back to the launcher icon when no artwork came with the broadcast.
            if (mImage != null)
                remoteViews.setImageViewBitmap(R.id.iv_artwork, mImage);
            else
                remoteViews.setImageViewResource(R.id.iv_artwork, R.drawable.ic_launcher);

            // A null title or subtitle leaves that text view at its layout default.
            if (mTitle != null)
                remoteViews.setTextViewText(R.id.tv_title, mTitle);

            if (mSubtitle != null)
                remoteViews.setTextViewText(R.id.tv_subtitle, mSubtitle);

            // Three cases: playing shows the stop button; loading shows the spinner over
            // player_icon_bg; any other value, including the default 0, shows the play button.
            if (mPlayerState == MediaService.PLAYER_STATE_PLAYING) {
                remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.btn_stop_selector);
                remoteViews.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.pb_loading, View.GONE);
            } else if (mPlayerState == MediaService.PLAYER_STATE_LOADING) {
                remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.player_icon_bg);
                remoteViews.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.pb_loading, View.VISIBLE);
            } else {
                remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.btn_play_selector);
                remoteViews.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.pb_loading, View.GONE);
            }

        } else {
            // With nothing playable, both buttons and the spinner are hidden and app-name text is
            // shown.
            remoteViews.setImageViewResource(R.id.iv_artwork, R.drawable.ic_launcher);
            remoteViews.setTextViewText(R.id.tv_title, context.getString(R.string.app_name));
            remoteViews.setTextViewText(R.id.tv_subtitle, "Nothing to play right now");
            remoteViews.setViewVisibility(R.id.pb_loading, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_play_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_favorite, View.GONE);
        }

        // Click actions
        remoteViews.setOnClickPendingIntent(R.id.btn_play_pause,
                createServicePendingIntent(context, REQUEST_CODE_WIDGET_PLAY_STOP,
                        "PLAY_STOP"));
        // Click actions are attached even when their buttons are hidden, so they work as soon as a
        // later update shows the buttons.
        remoteViews.setOnClickPendingIntent(R.id.btn_favorite,
                createServicePendingIntent(context, REQUEST_CODE_WIDGET_FAVORITE, MediaService.CMD_FAVORITE));

        remoteViews.setOnClickPendingIntent(R.id.widget_view_root, createActivityPendingIntent(context));

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The ComponentName covers every placed instance of this widget, so the appWidgetIds
        // passed to onUpdate are not needed.
        ComponentName watchWidget = new ComponentName(context, MyTunerWidgetProvider.class);
        manager.updateAppWidget(watchWidget, remoteViews);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        updateWidget(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the update broadcast carries state; any other action passes straight to the base
        // class.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
            mTitle = intent.getStringExtra(EXTRA_TITLE);
            mSubtitle = intent.getStringExtra(EXTRA_SUBTITLE);
            mHasPlayable = intent.getBooleanExtra(EXTRA_HAS_PLAYABLE, false);
            mPlayerState = intent.getIntExtra(EXTRA_PLAYER_STATE, 0);

            byte[] imgBuff = intent.getByteArrayExtra(EXTRA_IMAGE);
            if (imgBuff != null) {
                // The previous bitmap is recycled before it is replaced, to free its memory at
                // once.
                if (mImage != null)
                    mImage.recycle();

                mImage = BitmapFactory.decodeByteArray(imgBuff, 0, imgBuff.length);
            } else
                mImage = null;
        }

        // The base class turns an update broadcast that carries widget ids into onUpdate, which
        // draws from these fields, so they must be set before this call.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Redraws from the stored fields and ignores appWidgetIds.
        updateWidget(context);
    }

}
