/*
 * Turns beacon sightings and location fixes into enter and exit events for location contexts,
 * reported through LocationContextManagerCallbacks. start() wires a BeaconTracker to
 * enteredBeacon/exitedBeacon and a LatLongTracker to updateLocation. A beacon entry resolves a
 * region and a context through VenueCache, fetches its web content, and only then calls didEnter.
 * A beacon exit can be debounced through mExitFuture so that a quick re-entry cancels it.
 * mCurrentRegionInfo and mCurrentLocationContext hold the one active region and context; stop()
 * and every exit path clear both together.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.location.Location;
import android.util.LruCache;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@TargetApi(12)
class LocationContextManager {
    private static final String TAG = "LocationContextManager";

    public interface LocationContextManagerCallbacks {
	    public void didEnter(LocationContextImpl locationContext);
	    public void didExit(LocationContextImpl locationContext);
	}
	
	/**
	 * Compares only the proximity UUID, so other config changes leave tracking running; the
	 * restart waits a second on the service thread so it runs after the queued teardown from
	 * stop().
	 */
	private ConfigManager.ConfigListener mConfigListener = new ConfigManager.ConfigListener() {
		@Override
		public void onChange(ConfigManager newConfig, ConfigManager oldConfig) {
			if (!oldConfig.defaultProximityUuid.equals(newConfig.defaultProximityUuid)) {
				// Restart tracking with the new proximity UUID
				stop();
				XoneService.runOnServiceThread(new Runnable() {
					@Override
					public void run() {
						start();
					}
                }, 1000, TimeUnit.MILLISECONDS);

			} 
		}		
	};
	
	private BeaconTracker mBeaconTracker;
	private RegionInfo mCurrentRegionInfo;
	private LocationContextImpl mCurrentLocationContext;
	private LatLongTracker mLatLongTracker;
	/**
	 * Capacity comes from maxCachedContexts once, at construction; later config changes do not
	 * resize it.
	 */
	private LruCache<String, LocationContextImpl> mCachedLocationContexts = new LruCache<String, LocationContextImpl>(
			ConfigManager.getInstance().maxCachedContexts);
	/**
	 * Pending debounced exit; it is cancelled by a re-entry, by an immediate exit, or by stop().
	 */
	private ScheduledFuture<?> mExitFuture;

	private LocationContextManagerCallbacks mCallbacks;
	
	public void cacheLocationContext(LocationContextImpl locationContext) {
		mCachedLocationContexts.put(locationContext.getIdentifier(), locationContext);
	}
	
	public LocationContextImpl getCachedLocationContext(String locationIdentifier) {
		return mCachedLocationContexts.get(locationIdentifier);
	}
	
	public LocationContextImpl getCurrentLocationContext() {
		return mCurrentLocationContext;
	}
	
	
	public void setCallbacks(LocationContextManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * Clears any region and context left from a previous run before trackers can deliver events,
	 * and registers the config listener last.
	 */
	public void start() {
		DebugLog.i(TAG, "Starting LocationContextManager");
		mCurrentRegionInfo = null;
		mCurrentLocationContext = null;
		
		mBeaconTracker = new BeaconTracker(
			XoneService.getInstance(),	
			new BeaconTracker.Listener() {
				@Override
				public void enteredBeacon(Beacon beacon, BeaconTelemetry telemetry) {
					LocationContextManager.this.enteredBeacon(beacon, telemetry);
				}

				@Override
				public void exitedBeacon(Beacon beacon, BeaconTelemetry telemetry) {
					LocationContextManager.this.exitedBeacon(beacon, telemetry);
				}
			});
		// The scan is limited to the configured default proximity UUID; fromString throws if the
		// config value is not a valid UUID.
		mBeaconTracker.start(UUID.fromString(ConfigManager.getInstance().defaultProximityUuid));

		mLatLongTracker = new LatLongTracker();
		mLatLongTracker.setListener(new LatLongTracker.LatLongTrackerListener() {
			@Override
			public void locationUpdated(Location location) {
				updateLocation(location);
			}
		});
		mLatLongTracker.setSmallestDisplacement(ConfigManager.getInstance().minLocationUpdateDisplacement);
		// The one-shot listener given here does nothing with its location; updates that reach
		// updateLocation come through the listener set above.
		mLatLongTracker.start(new Runnable() {
            @Override
            public void run() {
                mLatLongTracker.requestLocationUpdate(new LatLongTracker.LatLongTrackerListener() {
                    @Override
                    public void locationUpdated(Location location) {
                    }
                }, null, null);
            }
		});
		ConfigManager.getInstance().addListener(mConfigListener);
	}
	
	/**
	 * The beacon tracker stops at once on the calling thread, while the rest of the teardown is
	 * queued on the service thread, so a didExit for the active context arrives later.
	 */
	public void stop() {
		if (mBeaconTracker != null) {
			mBeaconTracker.stop();
		}
		XoneService.runOnServiceThread(new Runnable() {
			@Override
			public void run() {
				ConfigManager.getInstance().removeListener(mConfigListener);
				mBeaconTracker = null;

				if (mExitFuture != null) {
					mExitFuture.cancel(false);
					mExitFuture = null;

				}
				if (mLatLongTracker != null) {
					mLatLongTracker.stop();
					mLatLongTracker = null;
				}
				LocationContextImpl locationContext = mCurrentLocationContext;
				mCurrentLocationContext = null;
				mCurrentRegionInfo = null;
				if (locationContext != null && mCallbacks != null) {
					mCallbacks.didExit(locationContext);
				}
			}
		});
	}

	/**
	 * Ignores exits for any beacon other than the current region's, then allows debounce so a
	 * brief loss of signal does not end the visit.
	 */
	private void exitedBeacon(final Beacon beacon, final BeaconTelemetry beaconTelemetry) {
		if (mCurrentRegionInfo == null || mCurrentRegionInfo.beaconRegion == null || !mCurrentRegionInfo.beaconRegion.equals(beacon)) {
			return;
		}
		didExitInternal(mCurrentRegionInfo, beaconTelemetry, true);
	}
	
	/**
	 * Loading is asynchronous: region() may switch the current region, while loaded() leads to
	 * didEnter only after the venue and a non-empty page of web content have both arrived.
	 */
	private void enteredBeacon(Beacon beacon, BeaconTelemetry telemetry) {
		final Location location = mLatLongTracker.getLastLocation();
		final BeaconTelemetry beaconTelemetry = telemetry;
		VenueCache.getInstance().load(beacon, location, new VenueCache.Callback() {
			@Override
			public void error(Exception e) {
				DebugLog.e(TAG, "Error loading venue from cache", e);
			}

			@Override
			public void loaded(final LocationContextImpl locationContext) {
				if (locationContext == null) {
					return;
				}
				
				// Drops the enter when the current region has a proximity condition that the
				// latest fix does not meet.
				if (mCurrentRegionInfo != null && 
					mCurrentRegionInfo.proximityCondition != null && 
					!mCurrentRegionInfo.proximityCondition.isSatisfiedByLocation(mLatLongTracker.getLastLocation())) {
					
					DebugLog.w(TAG, "Not reporting enter to app beacause of failed proximity condition");							
					return;
				}

				DebugLog.i(TAG, "Loaded context: " + locationContext);
				WebContentLoader.getInstance().load(locationContext.getContentUrl(), new WebContentLoader.Callback() {
					@Override
					public void error(Exception e) {
						DebugLog.e(TAG, "Error fetching web content: ", e);
					}

					@Override
					public void loaded(String html, Map<String, String> contentOptions) {
						if (html == null || html.isEmpty()) {
							return;
						}
						// The cached context is left untouched; a copy carries the freshly loaded
						// html and options.
						LocationContextImpl freshContext = locationContext.copyWithoutContent();
						freshContext.setHtml(html);
						freshContext.setContentOptions(contentOptions);
						enterContext(freshContext);
					}
				});
			}

			@Override
			public void region(RegionInfo regionInfo) {
				// Any re-sighting cancels a pending debounced exit, which is what lets a quick
				// re-entry keep the visit going.
				if (mExitFuture != null) {
					mExitFuture.cancel(false);
					mExitFuture = null;
				}
				if (mCurrentRegionInfo != null && !mCurrentRegionInfo.equals(regionInfo)) {
					// A different region was entered; exit the current one first
					didExitInternal(mCurrentRegionInfo, null, false);
				}
				// A region equal to the current one records nothing, so enteredBeaconRegion is
				// logged once per visit.
				if (mCurrentRegionInfo == null) {
					DebugLog.i(TAG, "Entering region " + regionInfo);
					mCurrentRegionInfo = regionInfo;
					recordEvent("enteredBeaconRegion", regionInfo, beaconTelemetry);
				}
			}
		});
	}
	
	/**
	 * Uses equals so a second load for the same context does not fire a second didEnter.
	 */
	private void enterContext(LocationContextImpl locationContext) {
		if (mCurrentLocationContext != null && mCurrentLocationContext.equals(locationContext)) {
			DebugLog.i(TAG, "Received new regionInfo for same context, not bubbling any enter/exit events");
			return;
		}
		mCurrentLocationContext = locationContext;
		if (mCallbacks != null) {
			mCallbacks.didEnter(locationContext);
		}
	}
	
	/**
	 * Compares by identity: a debounced retry scheduled for region A is dropped if region B became
	 * current meanwhile. With a 5000 ms delay, an exit at t=0 runs at t=5000 with allowDebounce
	 * false unless region() cancels it first.
	 */
	private void didExitInternal(final RegionInfo regionInfo, BeaconTelemetry beaconTelemetry, boolean allowDebounce) {
		if (regionInfo != mCurrentRegionInfo) {
			DebugLog.e(TAG, "Received Exit for different regionInfo than the current one, there likely is a problem");
			return;
		}
		
		// A delay of zero or less makes every exit immediate.
		if (allowDebounce && ConfigManager.getInstance().exitVenueDebounceDelayMilliseconds > 0) {
			DebugLog.i(TAG, "Delaying exit for " + regionInfo);
			final BeaconTelemetry finalBeaconTelemetry = beaconTelemetry;
			// An earlier pending exit is replaced, so a re-entry cancels the only one left.
			if (mExitFuture != null) {
				mExitFuture.cancel(false);
			}
			// Retry the exit without debounce after the configured delay
			mExitFuture = XoneService.runOnServiceThread(new Runnable() {
				@Override
				public void run() {
					didExitInternal(regionInfo, finalBeaconTelemetry, false);
				}
			}, ConfigManager.getInstance().exitVenueDebounceDelayMilliseconds, TimeUnit.MILLISECONDS);
			return;
		}
		DebugLog.i(TAG, "Exiting region " + regionInfo);
		if (mExitFuture != null) {
			mExitFuture.cancel(false);
		}
		mExitFuture = null;
		// Must run before mCurrentRegionInfo is cleared, since recordEvent reads the region's
		// identifiers.
		recordEvent("exitedBeaconRegion", mCurrentRegionInfo, beaconTelemetry);
		
		// State is cleared before didExit runs, so the callback already sees no current context.
		LocationContextImpl currentLocationContext = mCurrentLocationContext;
		mCurrentLocationContext = null;
		mCurrentRegionInfo = null;
		
		if (currentLocationContext != null && mCallbacks != null) {
			mCallbacks.didExit(currentLocationContext);
		}
	}
	
	/**
	 * Inside a radius the server has already covered, nearby venues come from the cache and only
	 * stale beacons are looked up again; outside it, the whole area is requested.
	 */
	private void updateLocation(Location location) {
		VenueCache.NearbyVenues nearby;				
		if (RadiusCache.getInstance().containsLocation(location)) {
			DebugLog.i(TAG, "Location " + location + " inside of server radii; serving updates from cache");
			nearby = VenueCache.getInstance().getNearby(location);
			sendUpdates(nearby);
			List<Beacon> staleBeacons = nearby.getStaleBeacons();
			if (!staleBeacons.isEmpty()) {
				Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("beacons", Json.serialize(staleBeacons).toString());
				} catch (SerializationException e) {
					// A serialization failure here is not caught, and it stops the location
					// update.
					throw new RuntimeException(e);
				}
				params.put("location", Json.serializeLocation(location).toString());
				Mothership.getInstance().sendRequest("lookupBeacons", params, new VenueCallback(location));			
			}
		} else {
			DebugLog.i(TAG, "Location " + location + " outside of server radii; sending nearbyVenues request");
			Map<String, String> params = new HashMap<String, String>();
			params.put("location", Json.serializeLocation(location).toString());
			Mothership.getInstance().sendRequest("nearbyVenues", params, new VenueCallback(location));			
		}
	}

	/**
	 * Static, so it keeps only the requested location and holds no reference to the manager.
	 */
	private static class VenueCallback implements Mothership.MothershipCallbacks {
		private Location mLocation;

		public VenueCallback(Location requestedLocation) {
			mLocation = requestedLocation;
		}
		
		@Override
		public void onRequestComplete(JSONObject response) {
			try {
				VenueResponse venueResponse = Json.deserialize(VenueResponse.class, response);
				VenueCache.getInstance().update(venueResponse);
				// Registering the radius makes later fixes inside it take the cached branch of
				// updateLocation.
				if (venueResponse.distanceThreshold != null) {
					RadiusCache.getInstance().addRadius(mLocation, venueResponse.distanceThreshold);
				}
				sendUpdates(VenueCache.getInstance().getNearby(mLocation));
			} catch (SerializationException e) {
				DebugLog.e(TAG, "Error deserializing venue response", e);
			}			
		}

		@Override
		public void onRequestFailure(Exception e) {
			DebugLog.e(TAG, "Could not make web request to look up venues", e);
		}			
	}
	
	/**
	 * Preloads content for the closest maxListingPreload contexts with no callback; it only fills
	 * the WebContentLoader cache and raises no events.
	 */
	private static void sendUpdates(VenueCache.NearbyVenues nearbyVenues) {
		DebugLog.i(TAG, "Nearby venues: " + nearbyVenues.toString());
		for (LocationContextImpl impl : nearbyVenues.getClosestContexts(ConfigManager.getInstance().maxListingPreload)) {
			DebugLog.i(TAG, "loading url: " + impl.getContentUrl());
			WebContentLoader.getInstance().load(impl.getContentUrl(), null);
		}
	}
	
	/**
	 * Any RuntimeException while building or recording the event, such as one from a null
	 * beaconRegion or a null tracker, is recorded as a TrackedError and not thrown.
	 */
	private void recordEvent(String event, RegionInfo regionInfo, BeaconTelemetry beaconTelemetry) {
		try {
			TrackedEvent trackedEvent = new TrackedEvent(event)
				.addParam("id", regionInfo.identifier)
				.addParam("uuid", regionInfo.beaconRegion.proximityUUID)
				.addParam("major", regionInfo.beaconRegion.major)
				.addParam("minor", regionInfo.beaconRegion.minor)
				.addParam("location", mLatLongTracker.getLastLocation());
			if (beaconTelemetry != null) {
				if (beaconTelemetry.batteryLevel != null) {
					trackedEvent.addParam("batteryLevel", beaconTelemetry.batteryLevel);
				}
				if (beaconTelemetry.temperature != null) {
					trackedEvent.addParam("temperature", beaconTelemetry.temperature);
				}
			}
			trackedEvent.record();				
		} catch (RuntimeException e) {
			new TrackedError(e).record();
		}
	}
}
