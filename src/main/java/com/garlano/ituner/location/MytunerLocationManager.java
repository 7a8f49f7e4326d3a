/*
 * Singleton that gets one device location from Google Play services' fused location provider and
 * then lets go of the connection. start() builds a low-power request and an API client once, then
 * connects. onConnected asks for updates only while no location is cached and the provider reports
 * one is available; otherwise it disconnects at once. onLocationChanged stores a fix and calls
 * stop() as soon as one is held, which disconnects and drops the client. getBestLocation returns
 * the cached fix, or asks the provider for its last known one while a client still exists.
 */
package com.garlano.ituner.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class MytunerLocationManager implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	private static MytunerLocationManager sInstance = null;

    private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;

    private Location mLastLocation;

	private MytunerLocationManager() {
		super();
	}

	/**
	 * Creates the shared instance lazily on first call; later calls return the same object.
	 */
	public static MytunerLocationManager getInstance() {
		if (sInstance == null)
			sInstance = new MytunerLocationManager();
		return sInstance;
	}

	private boolean servicesAvailable(Context context) {
		return ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}

    public Location getBestLocation() {
        // The provider is asked only when nothing is cached and a client exists; after stop() has
        // nulled the client, only the cached value (possibly null) comes back.
        if (mLastLocation == null && mGoogleApiClient != null) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        return mLastLocation;
    }

    public boolean isAvailable() {
        boolean isAvailable = false;

        // With no client (never started, or already stopped) this reports false without asking the
        // provider.
        if (mGoogleApiClient != null) {
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);

            if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                isAvailable = true;
            }
        }

        return isAvailable;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only when no fix is cached yet and location is available; in every
        // other case the client is disconnected straight away.
        if (mLastLocation == null && isAvailable()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } else {
            stop();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Updates are removed only while the client still reports being connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("MytunerLocationManager", "onLocationChanged: " + location);

        // A null location leaves the cache unchanged; on an empty cache the first non-null fix is
        // always stored.
        if (location != null) {
            if (mLastLocation == null || location.getAccuracy() > mLastLocation.getAccuracy()) {
                mLastLocation = location;
            }
        }

        // Any held fix ends the session, so in practice the first delivered non-null location
        // disconnects the client.
        if (mLastLocation != null) {
            stop();
        }
    }

	public void start(Context context) {
		// Does nothing if Play services does not report SUCCESS; no client is built and no
		// callbacks follow.
		if (!servicesAvailable(context)) {
			return;
		}

		if (mLocationRequest == null) {
            // Interval 30000 ms, fastest 1000 ms, low-power priority; built once and reused by
            // every later start().
            mLocationRequest = LocationRequest.create()
                    .setInterval(30000)
                    .setFastestInterval(1000)
                    .setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        // stop() nulls the client, so a start() after a stop() builds a fresh one with the same
        // callbacks.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        mGoogleApiClient.connect();
    }

	/**
	 * After this, getBestLocation only returns the cache and isAvailable returns false until
	 * start() runs again.
	 */
	public void stop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
	}
}
