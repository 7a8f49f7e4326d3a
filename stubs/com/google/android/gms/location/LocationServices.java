/*
 * Stand-in for Google Play services' LocationServices (the fused location provider lives in the Play services
 * app, which can't run here). FusedLocationApi is answered from Android's own LocationManager: the last fix is
 * the newest of the providers' last known locations, and a request listens to the provider that fits its
 * priority (gps for high accuracy, network for balanced and low power, passive for no power), handing each fix
 * to the LocationListener or sending it to the PendingIntent under KEY_LOCATION_CHANGED.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused provider's balanced and low-power priorities are not told apart here. Both listen to
 * the network provider. getLocationAvailability only checks whether gps or network is enabled, not
 * whether a fix can be had.
 */
public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedProvider();

    private LocationServices() {
    }

    private static final class FusedProvider implements FusedLocationProviderApi {
        /** The platform listener standing for each LocationListener or PendingIntent of a request. */
        private final Map<Object, android.location.LocationListener> mRequests = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        @Override
        public LocationAvailability getLocationAvailability(GoogleApiClient client) {
            LocationManager manager = manager(client);
            return new LocationAvailability(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            // Each fix reaches the listener on the main looper, whatever thread asked. The fused
            // provider calls a LocationListener on the looper of the thread that requested the
            // updates.
            return request(client, request, listener, new Delivery() {
                @Override
                public void deliver(Location location) {
                    listener.onLocationChanged(location);
                }
            });
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final PendingIntent callbackIntent) {
            final Context context = client.getContext();
            return request(client, request, callbackIntent, new Delivery() {
                @Override
                public void deliver(Location location) {
                    try {
                        callbackIntent.send(context, 0,
                                new Intent().putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, location));
                    } catch (PendingIntent.CanceledException e) {
                        remove(context, callbackIntent);
                    }
                }
            });
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            manager(client);
            remove(client.getContext(), listener);
            return new PendingResult<>(Status.SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            manager(client);
            remove(client.getContext(), callbackIntent);
            return new PendingResult<>(Status.SUCCESS);
        }

        private interface Delivery {
            void deliver(Location location);
        }

        /** A new request for the same receiver replaces the earlier one. */
        private synchronized PendingResult<Status> request(GoogleApiClient client, LocationRequest request,
                Object receiver, final Delivery delivery) {
            LocationManager manager = manager(client);
            remove(client.getContext(), receiver);
            String provider;
            switch (request.getPriority()) {
                case LocationRequest.PRIORITY_HIGH_ACCURACY:
                    provider = LocationManager.GPS_PROVIDER;
                    break;
                case LocationRequest.PRIORITY_NO_POWER:
                    provider = LocationManager.PASSIVE_PROVIDER;
                    break;
                default:
                    provider = LocationManager.NETWORK_PROVIDER;
                    break;
            }
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    delivery.deliver(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Only the fastest interval and the smallest displacement reach the platform. The
            // request's interval, expiration and number of updates are ignored, so updates keep
            // coming until they are removed. The fused provider aims for the interval and stops
            // after setNumUpdates or the expiration.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), platformListener,
                    Looper.getMainLooper());
            mRequests.put(receiver, platformListener);
            return new PendingResult<>(Status.SUCCESS);
        }

        private synchronized void remove(Context context, Object receiver) {
            android.location.LocationListener platformListener = mRequests.remove(receiver);
            if (platformListener != null) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platformListener);
            }
        }
    }
}
