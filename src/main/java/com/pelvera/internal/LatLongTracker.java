/*
 * Tracks device location through the fused location provider of Google Play services and delivers
 * fixes to one persistent listener and to one-shot requesters. start builds and connects a
 * GoogleApiClient. Once connected, the tracker registers itself with XoneService as an intent
 * handler and asks for passive updates, which arrive as a PendingIntent aimed at that service and
 * are passed to handleIntent. requestLocationUpdate switches to a balanced-power active request.
 * handleIntent drops back to passive once every pending one-shot request has been answered. stop
 * removes the updates and disconnects, and later requests are then ignored.
 */
package com.pelvera.internal;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LatLongTracker implements IntentHandler {

	private static final String TAG = "LatLongTracker";
	
	public interface LatLongTrackerListener {
		void locationUpdated(Location location);
	}
	
	private GoogleApiClient mApiClient;
	/**
	 * Request code of the PendingIntent; with FLAG_CANCEL_CURRENT, building another tracker
	 * cancels any existing PendingIntent with this code and target, and replaces it.
	 */
	private static final int LATLONG_REQUEST_CODE = 222;
	private PendingIntent mPendingIntent;
	/**
	 * Set by onConnected and cleared on suspension or stop; while false, handleIntent and
	 * requestLocationUpdate do nothing.
	 */
	private boolean mConnected = false;
	private LatLongTrackerListener mListener;
	/**
	 * Keyed by listener, so asking again with the same listener replaces its details and restarts
	 * its timeout.
	 */
	private Map<LatLongTrackerListener, RequestDetails> mOneTimeListeners;
	/**
	 * Flipped just before each mode change, so the active request is sent only once however many
	 * one-shot requests are added.
	 */
	private boolean mIsActivelyTrackingLocation;

	/**
	 * Newest fix seen, judged by Location.getTime, from either the provider's cached fix or
	 * delivered intents; stays null until one exists.
	 */
	private Location mLastLocation;

	/**
	 * Accuracy and timeout of one pending one-shot request; a null field means no constraint on
	 * that side.
	 */
	private static class RequestDetails {
		public Long timeoutMillis;
		public Float desiredAccuracy;
		public long startTime;

		public RequestDetails(Float desiredAccuracy, Long timeoutMillis) {
			// elapsedRealtime is monotonic and counts deep sleep, so changes to the wall clock
			// don't shift the timeout.
			startTime = SystemClock.elapsedRealtime();
			this.timeoutMillis = timeoutMillis;
			this.desiredAccuracy = desiredAccuracy;
		}
		public boolean isAcceptable(Location location) {
			boolean meetsAccuracyRequirement = false;
			// The comparison is strict: with desiredAccuracy 50, a fix with accuracy 30 passes,
			// one with accuracy 50 fails, and a fix without accuracy fails unless desiredAccuracy
			// is null.
			if(desiredAccuracy == null || (location.hasAccuracy() && location.getAccuracy() < desiredAccuracy)) {
				meetsAccuracyRequirement = true;
			}
			return meetsAccuracyRequirement;
		}
		public boolean isExpired() {
			// Example: started at 10000 ms with a timeout of 5000, it counts as expired from 15001
			// ms. Expiry is only checked when a fix arrives, so if no fixes come a request never
			// completes.
			return (timeoutMillis != null && SystemClock.elapsedRealtime() - startTime > timeoutMillis);
		}
	}
	
	// Minimum distance (meters) between updates in passive tracking mode
	private Float mSmallestDisplacement = null;
	
	/**
	 * Needs the XoneService instance to exist, since it supplies both the context and the target
	 * class of the PendingIntent the provider fires with each fix.
	 */
	public LatLongTracker() {
		//Set Up PendingIntent
		Intent intent = new Intent(XoneService.getInstance(), XoneService.getInstance().getClass());
		//Associate the PendingIntent with a Service
		mPendingIntent = PendingIntent.getService(XoneService.getInstance(), LATLONG_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mOneTimeListeners = new HashMap<LatLongTrackerListener, RequestDetails>();
		mIsActivelyTrackingLocation = false;
	}
	
	/**
	 * Used while one-shot requests are pending; both intervals come from ConfigManager, and
	 * balanced priority trades accuracy for battery.
	 */
	private LocationRequest getActiveLocationRequest() {
		LocationRequest request = new LocationRequest();
		request.setInterval(ConfigManager.getInstance().locationRequestIntervalMilliseconds);
		request.setFastestInterval(ConfigManager.getInstance().locationRequestFastestIntervalMilliseconds);
		request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		return request;
	}
	
	/**
	 * PRIORITY_NO_POWER only delivers fixes that other clients cause, no faster than the
	 * configured interval. Requesting updates with the same PendingIntent replaces whichever
	 * request was registered before.
	 */
	private LocationRequest getPassiveLocationRequest() {
		LocationRequest request = new LocationRequest();
        request.setFastestInterval(ConfigManager.getInstance().locationRequestIntervalMilliseconds);
		request.setPriority(LocationRequest.PRIORITY_NO_POWER);
		if (mSmallestDisplacement != null) {
			request.setSmallestDisplacement(mSmallestDisplacement);
		}
		return request;
	}
	
	/**
	 * Returns true only for ConnectionResult.SUCCESS; recoverable and unsupported results both
	 * return false after logging, and no resolution dialog is shown.
	 */
	private boolean isGooglePlayServicesAvailable() {		
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(XoneService.getInstance());					
		if(result == ConnectionResult.SUCCESS) {
			return true;
		}
		else if(GooglePlayServicesUtil.isUserRecoverableError(result)) {
			DebugLog.e(TAG, "Google Play Services reported a recoverable error");
			return false;
		}
		else {
			DebugLog.e(TAG, "This device is not supported.");
			return false;
		}
	}
	
	/**
	 * Returns the newer of the provider's cached fix and mLastLocation, and stores the provider's
	 * fix when it wins; returns null if neither exists.
	 */
	public Location getLastLocation() {
		Location lastLocation = null;
		
		// Find last location via api
		if(mConnected && mApiClient != null) {
			lastLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
		}
		if(lastLocation != null && (mLastLocation == null || lastLocation.getTime() > mLastLocation.getTime())) {
			mLastLocation = lastLocation;
		}
		return mLastLocation;
	}
	
	@Override
	public void handleIntent(Intent intent) {
		// Intents that reach the handler before connection or after stop are ignored.
		if(mConnected && mApiClient != null) {
			Location location = (Location)intent.getExtras().get(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
			// Intents without a location extra are skipped entirely.
			if (location != null) {
				if(mListener != null) {
					DebugLog.i(TAG, "Updating listener with location: " + location);
					mListener.locationUpdated(location);
				}

				// Handle updating one-time listeners
				Set<LatLongTrackerListener> broadcasted = new HashSet<LatLongTrackerListener>(); 
				// Acceptance is tested before expiry, so an acceptable fix is delivered even when
				// the timeout has already passed. An expired request gets the fix as it is.
				for(Map.Entry<LatLongTrackerListener, RequestDetails> currentListener : mOneTimeListeners.entrySet()) {
					if(currentListener.getValue().isAcceptable(location)) {
						currentListener.getKey().locationUpdated(location);
						broadcasted.add(currentListener.getKey());
					} else if(currentListener.getValue().isExpired()) {
						DebugLog.i(TAG, "Location request timed out");
						currentListener.getKey().locationUpdated(location);
						broadcasted.add(currentListener.getKey());
					}
				}
				// Removal happens after the loop because removing entries while iterating the
				// entrySet would throw ConcurrentModificationException.
				for(LatLongTrackerListener finishedListener: broadcasted) { 
					mOneTimeListeners.remove(finishedListener);
				}
				
				// The tracker returns to passive only when the last one-shot request completes,
				// and the passive request replaces the active one because both use mPendingIntent.
				if(mOneTimeListeners.isEmpty() && mIsActivelyTrackingLocation) {
					mIsActivelyTrackingLocation = false;
					DebugLog.i(TAG, "Switching to Passive Lat Long tracking mode");					
					LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, getPassiveLocationRequest(), mPendingIntent);
				}
				// The cached fix is only replaced by a strictly newer one, so an out-of-order
				// intent can't roll it back.
				if(mLastLocation == null || location.getTime() > mLastLocation.getTime()) {
					mLastLocation = location;
				}
			}
		}
	}

	/**
	 * Request a location update from the location provider.  Ask for as
	 *   accurate a location as possible and return the next location that 
	 *   matches or exceeds that accuracy or the first location available if
	 *   one with sufficient accuracy isn't available before the timeout expires
	 * @param listener A reference to a LatLongTrackerListener to receive the  
	 *   location update notification
	 * @param desiredAccuracy
	 * @param timeoutMillis How long to wait for a valid location update. If 
	 *   after timeoutMillis has elapsed and no location update with sufficient
	 *   accuracy has been obtained, will return whatever location has been 
	 *   provided and if null, won't return any location at all.
	 */
	public void requestLocationUpdate(LatLongTrackerListener listener, Float desiredAccuracy, Long timeoutMillis) {
		// mApiClient is null before start, after stop, and when Play services were unavailable at
		// start.
		if (mApiClient == null) {
			DebugLog.d(TAG, "Ignoring location update request after shutdown.");
			return;
		}		
		if(!mConnected) {
			DebugLog.e(TAG, "Can't request location update before connecting.");
			return;
		}
		// Only the first request while passive sends the active LocationRequest; later calls just
		// add to the map.
		if(!mIsActivelyTrackingLocation) {
			mIsActivelyTrackingLocation = true;
			DebugLog.i(TAG, "Switching to Active Lat Long tracking mode");
			LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, getActiveLocationRequest(), mPendingIntent);
		}
		// The request is answered only by a later delivered fix; the cached mLastLocation is not
		// handed out here.
		mOneTimeListeners.put(listener, new RequestDetails(desiredAccuracy, timeoutMillis));
	}
	
	public void setListener(LatLongTrackerListener listener) {
		mListener = listener;
	}
	
	public void setSmallestDisplacement(float distanceMeters) {
		mSmallestDisplacement = distanceMeters;
	}
	
	//Sets up GAC
	public void start() {
		start(null);
	}

	/**
	 * The runnable runs after connecting, once passive updates have been requested; it never runs
	 * if Play services are unavailable or the connection fails.
	 */
	public void start(final Runnable runnable) {
		DebugLog.i(TAG, "Starting LatLongTracker");		
		if(isGooglePlayServicesAvailable() == false) {
			return;
		}
		
		mApiClient = new GoogleApiClient.Builder(XoneService.getInstance())
			.addApi(LocationServices.API)
	    	.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
	

		    	@Override
		    	public void onConnected(Bundle bundle) {
		    		// stop may clear mApiClient before this callback fires; returning here keeps a
		    		// stopped tracker from registering again.
		    		if (mApiClient == null || XoneService.getInstance() == null) {
		    			return;
		    		}
		    		mConnected = true;

		    		// Registration makes XoneService route incoming intents to handleIntent.
		    		XoneService.getInstance().registerIntentHandler(LatLongTracker.this);
		    		LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, getPassiveLocationRequest(), mPendingIntent);
		    		if (runnable != null) {
			    		runnable.run();
		    		}
		    	}
	
		    	@Override
		    	public void onConnectionSuspended(int i) {
		    		// The client is kept, so a later onConnected registers the handler again and
		    		// re-requests passive updates.
		    		mConnected = false;
		    		if (XoneService.getInstance() != null) {
		    			XoneService.getInstance().unregisterIntentHandler(LatLongTracker.this);
		    		}
		    	}
	
	    	})
			.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					// A failure is only logged; mConnected stays false, so one-shot requests are
					// refused.
					int errorCode = result.getErrorCode();
					DebugLog.e(TAG, "Connection to Google Play services failed with error code " + errorCode);
				}
			})
	    	.build();
		
		mApiClient.connect();
		
	}
	
	//Removes Lat Long updates
	public void stop() {
		if(mApiClient != null) {
			// removeLocationUpdates needs a connected client; the disconnect proceeds either way.
			if (mApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, mPendingIntent);
			}
			mApiClient.disconnect();
			// Nulling the client makes later requestLocationUpdate calls return early and lets a
			// late onConnected callback bail out.
			mApiClient = null;
			mConnected = false;
			if (XoneService.getInstance() != null) {
				XoneService.getInstance().unregisterIntentHandler(this);
			}
		}
	}
}
