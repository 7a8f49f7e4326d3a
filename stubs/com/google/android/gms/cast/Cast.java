/*
 * Stand-in for Google Play services' Cast API (a client of the Play services app, which can't run
 * here). Calls go to the cast device named in the client's CastOptions (the stand-in device,
 * CastDevice.STAND_IN) and need a connected (or connecting) client; results and listener calls come
 * on the main thread.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class Cast {
    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice mDevice;
        final Listener mListener;

        private CastOptions(Builder builder) {
            mDevice = builder.mDevice;
            mListener = builder.mListener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            private Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public static final class CastApi {
        private CastApi() {
        }

        private static CastOptions options(GoogleApiClient client) {
            CastOptions options = (CastOptions) client.getApiOptions(API);
            if (options == null || options.mDevice == null || !(client.isConnected() || client.isConnecting())) {
                throw new IllegalStateException("GoogleApiClient is not connected to a cast device");
            }
            return options;
        }

        private static void later(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        public String getApplicationStatus(GoogleApiClient client) {
            String applicationId = options(client).mDevice.getRunningApplicationId();
            // This status is made up from the application id; the real call returns the status
            // text that the receiver application set.
            return applicationId == null ? null : "Running " + applicationId;
        }

        public double getVolume(GoogleApiClient client) {
            return options(client).mDevice.getVolume();
        }

        public void setVolume(GoogleApiClient client, double volume) {
            final CastOptions options = options(client);
            synchronized (options.mDevice) {
                options.mDevice.mVolume = Math.max(0.0, Math.min(1.0, volume));
            }
            later(new Runnable() {
                @Override
                public void run() {
                    options.mListener.onVolumeChanged();
                }
            });
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, final String applicationId,
                boolean relaunchIfRunning) {
            final CastDevice device = options(client).mDevice;
            final boolean launched;
            synchronized (device) {
                // Launching or stopping never calls the listener's onApplicationStatusChanged or
                // onApplicationDisconnected in this stub; only onVolumeChanged is ever called.
                launched = relaunchIfRunning || !applicationId.equals(device.mApplicationId);
                if (launched) {
                    device.mApplicationId = applicationId;
                    device.mSessionId = "session-" + (++device.mSessions);
                }
            }
            final String sessionId = device.mSessionId;
            // The result is always SUCCESS here, whatever the application id; the real launch
            // fails for an id the receiver can't run.
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return Status.SUCCESS;
                }

                @Override
                public ApplicationMetadata getApplicationMetadata() {
                    return new ApplicationMetadata(applicationId);
                }

                @Override
                public String getApplicationStatus() {
                    return "Running " + applicationId;
                }

                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public boolean getWasLaunched() {
                    return launched;
                }
            });
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            CastDevice device = options(client).mDevice;
            if (sessionId == null || !sessionId.equals(device.mSessionId)) {
                return new PendingResult<>(new Status(2005));
            }
            device.stop();
            return new PendingResult<>(Status.SUCCESS);
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) {
            if (namespace == null || !namespace.startsWith("urn:x-cast:")) {
                throw new IllegalArgumentException("invalid namespace " + namespace);
            }
            // The callbacks are neither kept nor ever called, unlike the real API, which calls
            // onMessageReceived for messages the receiver sends on the namespace.
            options(client);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
            options(client);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<>(options(client).mDevice.receive(namespace, message) ? Status.SUCCESS : new Status(2005));
        }
    }
}
