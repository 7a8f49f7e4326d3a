/*
 * Connects the app to a cast device picked through the media router, launches a receiver app on
 * it, and opens a custom message channel that carries track metadata. Selecting a route builds and
 * connects a new Google API client, and that client's connection callback launches the receiver
 * and registers the channel. Route unselection, receiver disconnect and connection failure all end
 * in teardown, which stops the app and drops the client. A suspended connection only sets a flag,
 * so the next onConnected re-registers the existing channel instead of launching again. The host
 * calls onStart/onResume and onStop/onPause to add and remove the route callback; metadata and
 * volume calls need a connected client.
 */
package com.garlano.ituner.chromecast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class ChromecastManager {

    /**
     * Local broadcast action sent when the selected route changes to a different id, and on every
     * unselection.
     */
    public static final String NOTIFICATION_ROUTE_SELECTION_CHANGED = "NOTIFICATION_ROUTE_SELECTION_CHANGED";

    private static final String TAG = ChromecastManager.class.getSimpleName();
    /**
     * Used both in the route selector's control category and in launchApplication, so discovery
     * and launch target the same receiver app.
     */
    private static final String APPID = "YOUR_CAST_APP_ID";
    /**
     * Step on the Cast volume scale of 0.0 to 1.0; each key press moves the volume by this amount,
     * clamped to the ends.
     */
    private static final double VOLUME_INCREMENT = 0.1;

    private static ChromecastManager sInstance;

    /**
     * Set true only after a successful launch; teardown reads it to decide whether to stop the
     * receiver app.
     */
    private boolean mApplicationStarted;
    /**
     * Set by onConnectionSuspended; it makes the next onConnected re-register the channel instead
     * of launching the app again.
     */
    private boolean mWaitingForReconnect;
    private String mSessionId;

    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private GoogleApiClient mGoogleApiClient;
    private Cast.Listener mCastListener;
    private CastDevice mCastDevice;
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener;
    /**
     * Id of the route selected last; onRouteSelected compares against it so that reselecting the
     * same route sends no broadcast.
     */
    private String mRouteId;
    private ChromecastMetadataChannel mMetadataChannel;

    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Broadcasts only when the route differs from the one selected before.
            if (!route.getId().equals(mRouteId)) {
                notifyRouteSelectionChanged();
            }
            mRouteId = route.getId();

            // launchReceiver builds its Cast options from this device, so it must be set before
            // that call.
            mCastDevice = CastDevice.getFromBundle(route.getExtras());
            // Each selection builds and connects a fresh client, replacing mGoogleApiClient.
            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // teardown runs while the client is still referenced; the device and route id are
            // cleared afterwards, and the broadcast is always sent.
            teardown();
            mCastDevice = null;
            mRouteId = null;
            notifyRouteSelectionChanged();
        }
    };

    /**
     * The listeners are created once and read the fields when they are called, so they always act
     * on whichever client is current.
     */
    private ChromecastManager() {
        mCastListener = new Cast.Listener() {

            @Override
            public void onApplicationStatusChanged() {
                if (mGoogleApiClient != null) {
                    Log.d(TAG, "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mGoogleApiClient));
                }
            }

            @Override
            public void onVolumeChanged() {
                if (mGoogleApiClient != null) {
                    Log.d(TAG, "onVolumeChanged: " + Cast.CastApi.getVolume(mGoogleApiClient));
                }
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                // A receiver-side disconnect gets the same full cleanup as a failed connection.
                teardown();
            }

        };

        mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle connectionHint) {
                if (mWaitingForReconnect) {
                    Log.d(TAG, "onConnected - waiting for reconnect");
                    mWaitingForReconnect = false;
                    // re-register the metadata channel after a reconnect
                    if (mMetadataChannel != null) {
                        try {
                            Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient,
                                    mMetadataChannel.getNamespace(), mMetadataChannel);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while creating channel", e);
                        }
                    }
                } else {
                    Log.d(TAG, "onConnected - NOT waiting for reconnect");
                    try {
                        // The false argument asks the Cast API not to relaunch the receiver app if
                        // it is already running. The result arrives asynchronously in the callback
                        // below.
                        Cast.CastApi.launchApplication(mGoogleApiClient, APPID, false)
                                .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                                    @Override
                                    public void onResult(Cast.ApplicationConnectionResult result) {
                                        Status status = result.getStatus();
                                        if (status.isSuccess()) {
                                            ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                                            mSessionId = result.getSessionId();
                                            String applicationStatus = result.getApplicationStatus();
                                            boolean wasLaunched = result.getWasLaunched();
                                            Log.d(TAG, "application name: " + applicationMetadata.getName()
                                                    + ", status: " + applicationStatus
                                                    + ", sessionId: " + mSessionId
                                                    + ", wasLaunched: " + wasLaunched);
                                            // The channel exists only after a successful launch.
                                            // On a failed status mApplicationStarted stays false
                                            // and no channel is created, so sendMetadataMessage
                                            // returns early.
                                            mApplicationStarted = true;
                                            mMetadataChannel = new ChromecastMetadataChannel();
                                            try {
                                                Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient,
                                                        mMetadataChannel.getNamespace(), mMetadataChannel);
                                            } catch (Exception e) {
                                                Log.e(TAG, "Exception while creating channel", e);
                                            }
                                        }
                                    }
                                });

                    } catch (Exception e) {
                        Log.e(TAG, "launchApplication failed", e);
                    }
                }
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Log.d(TAG, "onConnectionSuspended");
                // Only the flag is set; the client and session are kept so the reconnect can reuse
                // them.
                mWaitingForReconnect = true;
            }
        };

        mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                Log.d(TAG, "onConnectionFailed");

                teardown();
            }
        };
    }

    public static ChromecastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChromecastManager();
            // init needs MyApplication to exist, and it runs only when the instance is first
            // created.
            sInstance.init();
        }

        return sInstance;
    }

    // private methods

    private void init() {
        Context applicationContext = MyApplication.getInstance().getApplicationContext();
        mMediaRouter = MediaRouter.getInstance(applicationContext);
        // Limits discovery and route callbacks to devices that can run the receiver app with
        // APPID.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(APPID)).build();
    }

    private void notifyRouteSelectionChanged() {
        Intent intent = new Intent(NOTIFICATION_ROUTE_SELECTION_CHANGED);
        MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * The app is stopped and the channel removed while the client is still connected, and only
     * then is the client disconnected. A client whose app never started is disconnected too. Device,
     * session and reconnect state are always cleared.
     */
    private void teardown() {
        Log.d(TAG, "teardown");
        if (mGoogleApiClient != null) {
            // Disconnects only a client that is connected or connecting; a client in any other
            // state is just dropped.
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                if (mApplicationStarted) {
                    try {
                        // Both calls share one try block, so an exception from stopApplication
                        // skips removing the channel; the error is logged and disconnect still
                        // runs.
                        Cast.CastApi.stopApplication(mGoogleApiClient, mSessionId);
                        if (mMetadataChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(mGoogleApiClient, mMetadataChannel.getNamespace());
                            mMetadataChannel = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    }
                }
                mGoogleApiClient.disconnect();
                mApplicationStarted = false;
            }
            // The client is always dropped, so the next route selection must build a new one
            // through launchReceiver.
            mGoogleApiClient = null;
        }
        mCastDevice = null;
        mWaitingForReconnect = false;
        mSessionId = null;
    }

    // public methods
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handle custom key events here
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        double currentVolume = Cast.CastApi.getVolume(mGoogleApiClient);
                        // Example: at 0.95 the sum 1.05 is clamped to 1.0; at 1.0 nothing is sent.
                        if (currentVolume < 1.0) {
                            Cast.CastApi.setVolume(mGoogleApiClient,
                                    Math.min(currentVolume + VOLUME_INCREMENT, 1.0));
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        double currentVolume = Cast.CastApi.getVolume(mGoogleApiClient);
                        // Example: at 0.05 the difference -0.05 is clamped to 0.0; at 0.0 nothing
                        // is sent.
                        if (currentVolume > 0.0) {
                            Cast.CastApi.setVolume(mGoogleApiClient,
                                    Math.max(currentVolume - VOLUME_INCREMENT, 0.0));
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    /**
     * mCastDevice must already be set. The client uses the application context, and connect
     * returns at once; the outcome arrives later at mConnectionCallbacks or
     * mOnConnectionFailedListener.
     */
    public void launchReceiver() {
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                .builder(mCastDevice, mCastListener);

        mGoogleApiClient = new GoogleApiClient.Builder(MyApplication.getInstance().getApplicationContext())
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener)
                .build();

        mGoogleApiClient.connect();
    }

    public void onPause() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    public void onResume() {
        // The discovery flag asks the router to scan actively while this callback stays
        // registered.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public void onStart() {
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public void onStop() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    public void sendMetadataImageUrl(String url) {
        // The "image:" prefix tells this message apart from title messages sent on the same
        // channel.
        sendMetadataMessage("image:" + url);
    }

    /**
     * Messages are dropped silently when there is no client or channel. Sending is asynchronous,
     * and a failed status is only logged.
     */
    public void sendMetadataMessage(String message) {
        if (mGoogleApiClient == null || mMetadataChannel == null) {
            return;
        }

        try {
            Cast.CastApi.sendMessage(mGoogleApiClient, mMetadataChannel.getNamespace(), message)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.isSuccess()) {
                                Log.e(TAG, "Sending message failed");
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Exception while sending message", e);
        }

    }

    public void sendMetadataTitle(String title) {
        // A null title is sent as the bare "title:" prefix with empty text.
        sendMetadataMessage("title:" + (title == null ? "" : title));
    }

}
