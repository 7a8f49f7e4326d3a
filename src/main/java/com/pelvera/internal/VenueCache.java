/*
 * Singleton cache of beacon lookups in two layers: regions keyed by beacon, each pointing to a
 * venue id, and venue contexts keyed by that id. Each layer is a DiskBackedCache whose memory and
 * disk capacities come from the config and follow its changes. load first answers from the caches
 * through a CallbackUpdater; on a miss it sends one "lookupBeacons" request, stores the whole
 * response with update and lets the same updater check again. Entries past their max age are
 * removed when read. getNearby builds a distance-sorted view of the venues and regions held in
 * memory.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class VenueCache
{
    private static final String TAG = "VenueCache";

    private static final String DISK_CACHE_PREFIX = "com_yext_xone";
    private static final String DISK_CACHE_SUFFIX = ".xvc";
    private static final String DISK_VENUE_CACHE_SUBDIRECTORY = "XoneVenues";
    private static final String DISK_REGION_CACHE_SUBDIRECTORY = "XoneRegions";

    /**
     * Holds both real regions and suppression markers for beacons.
     */
    private DiskBackedCache<Beacon, CachedRegion> mRegionCache = new DiskBackedCache<Beacon, CachedRegion>(
            CachedRegion.class,
            DISK_REGION_CACHE_SUBDIRECTORY,
            DISK_CACHE_PREFIX,
            DISK_CACHE_SUFFIX,
            ConfigManager.getInstance().maxMemoryBeacons,
            ConfigManager.getInstance().maxDiskBeacons);
    private DiskBackedCache<String, CachedContext> mVenueCache = new DiskBackedCache<String, CachedContext>(
            CachedContext.class,
            DISK_VENUE_CACHE_SUBDIRECTORY,
            DISK_CACHE_PREFIX,
            DISK_CACHE_SUFFIX,
            ConfigManager.getInstance().maxMemoryVenues,
            ConfigManager.getInstance().maxDiskVenues);

    public interface Callback
    {
        public void region(RegionInfo regionInfo);
        public void loaded(LocationContextImpl context);

        /**
         * Exceptions thrown when load creates an HTTP request.  Not sent when the result comes from
         * the cache.
         * @param exception The exception encountered during the HTTP request
         */
        public void error(Exception exception);
    }

    private static class SingletonHolder
    {
        /**
         * Built on the first getInstance call; Java's class initialization rules make that happen
         * once across threads.
         */
        public static final VenueCache INSTANCE = new VenueCache();
    }

    public static VenueCache getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    private static class CachedRegion extends CachedObject<Beacon>
    {
        private Beacon mBeacon;
        private String mRegionIdentifier;
        private String mVenueId;
        private ProximityCondition mProximityCondition;
        private boolean mSuppressed = false;

        /**
         * Used by suppressed(), which sets only the beacon and the flag.
         */
        public CachedRegion() {}

        public CachedRegion(Beacon beacon, String regionIdentifier, String venueId, ProximityCondition proximityCondition)
        {
            mRegionIdentifier = regionIdentifier;
            mBeacon = beacon;
            mVenueId = venueId;
            mProximityCondition = proximityCondition;
        }

        /**
         * Marker that a beacon is suppressed; it carries no region, venue or condition and lives
         * for beaconSuppressTime.
         */
        public static CachedRegion suppressed(Beacon beacon)
        {
            CachedRegion region = new CachedRegion();
            region.mBeacon = beacon;
            region.mSuppressed = true;
            return region;
        }

        @Override
        public Beacon getCacheKey()
        {
            return mBeacon;
        }

        @Override
        public int getMaxAgeSeconds()
        {
            // There are three lifetimes: suppressed markers, regions that carry a proximity
            // condition, and plain regions.
            return mSuppressed ? ConfigManager.getInstance().beaconSuppressTime
                    : (mProximityCondition != null ? ConfigManager.getInstance().provisionalRegionMaxAge
                    : ConfigManager.getInstance().regionMaxAge);
        }

        public RegionInfo getRegionInfo()
        {
            RegionInfo regionInfo = new RegionInfo();
            regionInfo.identifier = mRegionIdentifier;
            // Without a region id, the beacon's own identifier stands in.
            if (regionInfo.identifier == null && mBeacon != null)
            {
                regionInfo.identifier = mBeacon.getIdentifier();
            }
            regionInfo.beaconRegion = mBeacon;
            regionInfo.proximityCondition = mProximityCondition;
            return regionInfo;
        }

        public String getVenueId()
        {
            return mVenueId;
        }

        public boolean isSuppressed()
        {
            return mSuppressed;
        }
    }

    private static class CachedContext extends CachedObject<String>
    {
        private LocationContextImpl mContext;

        public CachedContext() {}
        public CachedContext(LocationContextImpl context)
        {
            mContext = context;
        }

        @Override
        public String getCacheKey()
        {
            // The key is the context's identifier, the same value that update(LocationContextImpl)
            // uses when it puts the entry.
            return mContext.getIdentifier();
        }

        public LocationContextImpl getContext()
        {
            return mContext;
        }

        @Override
        public int getMaxAgeSeconds()
        {
            return ConfigManager.getInstance().contextMaxAge;
        }
    }

    /**
     * Reads an entry and treats an expired one as a miss, removing it from the cache.
     */
    private <K, V extends CachedObject<K>> V get(DiskBackedCache<K, V> cache, K key)
    {
        V value = cache.get(key);
        if (value != null)
        {
            if (value.isExpired())
            {
                cache.remove(key);
                value = null;
            }
        }

        return value;
    }

    public NearbyVenues getNearby(Location location)
    {
        // Only entries in memory are considered; expiry is not checked here but later by the
        // NearbyVenues getters.
        return new NearbyVenues(location, mVenueCache.getAllFromMemory(), mRegionCache.getAllFromMemory(),
                ConfigManager.getInstance().maxCacheLookupVenues);
    }

    /**
     * Reports the region and venue for a beacon to the callback, from the caches when they can
     * answer and from a "lookupBeacons" request otherwise. error is called only when the request
     * fails or its response cannot be parsed.
     */
    public void load(final Beacon beacon, Location location, final Callback callback)
    {
        final CallbackUpdater updater = new CallbackUpdater(beacon, callback);
        // True means the callback is finished or the beacon is suppressed, so no request goes out.
        if (updater.update()) return;

        Map<String, String> parameters = new HashMap<String, String>();
        try
        {
            List<Beacon> beaconList = new ArrayList<Beacon>();
            beaconList.add(beacon);
            // The request always carries a one-element beacon list.
            parameters.put("beacons", Json.serialize(beaconList).toString());
        }
        catch (SerializationException e)
        {
            throw new RuntimeException(e); // This should never happen
        }

        if (location != null)
        {
            // Location is optional and is added only when given.
            parameters.put("location", Json.serializeLocation(location).toString());
        }

        Mothership.getInstance().sendRequest("lookupBeacons",
                parameters, new Mothership.MothershipCallbacks() {
            @Override
            public void onRequestComplete(JSONObject responseJSON) {
                try
                {
                    VenueResponse response = Json.deserialize(VenueResponse.class, responseJSON);
                    // The response is stored first so that the updater's second pass can read it
                    // from the caches.
                    VenueCache.this.update(response);
                    // If the response holds nothing for this beacon, the region lookup misses
                    // again and the callback gets no further call.
                    updater.update();
                }
                catch (SerializationException e)
                {
                    callback.error(e);
                }
            }

            @Override
            public void onRequestFailure(Exception exception) {
                callback.error(exception);
            }
        });
    }

    /**
     * If the CallbackUpdater is holding a reference to the callback, pass new information to caches
     * to resolve callbacks.
     */
    private class CallbackUpdater
    {
        private Beacon mBeacon;
        private Callback mCallback;
        /**
         * Keeps region() from being called twice when update runs both before and after the
         * request.
         */
        private boolean mRegionCallbackSent = false;

        public CallbackUpdater(Beacon beacon, Callback callback)
        {
            mBeacon = beacon;
            mCallback = callback;
        }

        /**
         * Checks the caches and calls back as appropriate.
         * @return Whether the callback was finalized.
         */
        public boolean update()
        {
            if (mCallback == null) return true;

            CachedRegion cachedRegion = get(mRegionCache, mBeacon);
            // A missing or expired region means the beacon still has to be looked up.
            if (cachedRegion == null)
            {
                return false;
            }

            // A suppressed beacon finishes without any callback.
            if (cachedRegion.isSuppressed())
            {
                return true;
            }

            if (!mRegionCallbackSent)
            {
                mCallback.region(cachedRegion.getRegionInfo());
                mRegionCallbackSent = true;
            }

            // The region has been reported, but a missing or expired context still needs the
            // request; the next pass will not repeat region().
            CachedContext cachedContext = get(mVenueCache, cachedRegion.getVenueId());
            if (cachedContext == null)
            {
                return false;
            }

            // A context whose isEmpty is true still finishes the lookup but is not passed to
            // loaded.
            if (!cachedContext.getContext().isEmpty())
            {
                mCallback.loaded(cachedContext.getContext());
            }

            return true;
        }
    }

    /**
     * Stores a lookup response as one context per non-null venue, one region per region that has a
     * beacon, and one suppression marker per suppressed beacon.
     */
    public void update(VenueResponse response)
    {
        if (response.venues != null)
        {
            for (VenueResponse.Venue venue : response.venues)
            {
                // Null venues are skipped.
                if (venue == null)
                {
                    continue;
                }

                DebugLog.d(TAG, "Adding venue to cache: " + venue);
                // Without a description, only the venue id is stored.
                if (venue.description != null)
                {
                    LocationContextImpl.LatLong latLong = null;
                    // Coordinates are kept only when both are present; a venue without them is
                    // left out of NearbyVenues.
                    if (venue.description.latitude != null && venue.description.longitude != null)
                    {
                        latLong = new LocationContextImpl.LatLong();
                        latLong.latitude = venue.description.latitude;
                        latLong.longitude = venue.description.longitude;
                    }
                    update(new LocationContextImpl(venue.id,
                            venue.description.yextLocationId,
                            null,
                            venue.description.name,
                            venue.description.listingUrl,
                            venue.description.updateUrl,
                            latLong));
                }
                else
                {
                    update(new LocationContextImpl(venue.id));
                }

                if (venue.regions != null)
                {
                    for (VenueResponse.RegionInfo region : venue.regions)
                    {
                        // Regions without a beacon have no key and are skipped.
                        if (region.beacon != null)
                        {
                            // Each region records its venue's id, which links it to the context
                            // stored above.
                            mRegionCache.put(region.beacon, new CachedRegion(region.beacon, region.id,
                                    venue.id, region.proximityCondition));
                        }
                    }
                }
            }
        }

        if (response.suppress != null)
        {
            for (Beacon beacon : response.suppress)
            {
                DebugLog.d(TAG, "Adding suppressed beacon to cache: " + beacon);
                // Markers go into the region cache, so CallbackUpdater finds them under the
                // beacon's key.
                mRegionCache.put(beacon, CachedRegion.suppressed(beacon));
            }
        }
    }

    public void update(LocationContextImpl context)
    {
        mVenueCache.put(context.getIdentifier(), new CachedContext(context));
    }

    private VenueCache()
    {
        try
        {
            // Both caches are initialized before any use; a failure is logged and rethrown, so the
            // holder's initialization fails and getInstance throws ExceptionInInitializerError.
            mRegionCache.init();
            mVenueCache.init();
        }
        catch (RuntimeException e)
        {
            DebugLog.e(TAG, "Could not initialize caches", e);
            throw e;
        }

        // Each capacity is compared on its own, and only changed ones are pushed to the caches.
        ConfigManager.getInstance().addListener(new ConfigManager.ConfigListener()
        {
            @Override
            public void onChange(ConfigManager newConfig, ConfigManager oldConfig)
            {
                if (oldConfig.maxMemoryVenues != newConfig.maxMemoryVenues)
                {
                    mVenueCache.setInMemoryCapacity(newConfig.maxMemoryVenues);
                }

                if (oldConfig.maxDiskVenues != newConfig.maxDiskVenues)
                {
                    mVenueCache.setDiskCapacity(newConfig.maxDiskVenues);
                }

                if (oldConfig.maxMemoryBeacons != newConfig.maxMemoryBeacons)
                {
                    mRegionCache.setInMemoryCapacity(newConfig.maxMemoryBeacons);
                }

                if (oldConfig.maxDiskBeacons != newConfig.maxDiskBeacons)
                {
                    mRegionCache.setDiskCapacity(newConfig.maxDiskBeacons);
                }
            }
        });
    }

    /**
     * Snapshot of cached venues that have coordinates, sorted by distance from a location and cut
     * to a maximum count, together with the cached regions of each venue.
     */
    public static class NearbyVenues
    {
        protected List<NearbyVenue> mNearbyVenues;

        /**
         * Compares by distance in metres, so sorting puts the nearest first.
         */
        protected static class NearbyVenue implements Comparable
        {
            public CachedContext context;
            public float distance;
            public List<CachedRegion> regions;

            @Override
            public int compareTo(Object rhs)
            {
                return Float.compare(distance, ((NearbyVenue)rhs).distance);
            }

            @Override
            public String toString()
            {
                return String.format("NearbyVenue: %s (%fm)", context.getContext().getIdentifier(), distance);
            }
        }

        public NearbyVenues(Location location, Collection<CachedContext> allContexts,
                Collection<CachedRegion> allRegions, int maxResultSize)
        {
            if (location == null)
            {
                // No location gives an empty list, so both getters return empty lists.
                mNearbyVenues = Collections.<NearbyVenue>emptyList();
                return;
            }

            mNearbyVenues = new ArrayList<NearbyVenue>(allContexts.size());

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // distanceBetween writes the distance in metres into results[0], and the array is
            // reused for each venue.
            float[] results = new float[1];

            for (CachedContext cachedContext : allContexts)
            {
                LocationContextImpl.LatLong latLong = cachedContext.getContext().getLatLong();
                if (latLong == null)
                {
                    continue;
                }

                NearbyVenue nearbyVenue = new NearbyVenue();
                nearbyVenue.context = cachedContext;
                nearbyVenue.regions = new LinkedList<CachedRegion>();
                // Every region is checked against every venue, and those whose venue id equals the
                // context identifier are linked.
                for (CachedRegion cachedRegion : allRegions)
                {
                    if (cachedContext.getContext().getIdentifier().equals(cachedRegion.getVenueId()))
                    {
                        nearbyVenue.regions.add(cachedRegion);
                    }
                }

                Location.distanceBetween(latitude, longitude, latLong.latitude, latLong.longitude, results);
                nearbyVenue.distance = results[0];

                mNearbyVenues.add(nearbyVenue);
            }

            Collections.sort(mNearbyVenues);

            // Keeps the nearest maxResultSize entries: with 12 venues and a limit of 10, entries
            // 10 and 11 are cleared.
            if (mNearbyVenues.size() > maxResultSize)
            {
                mNearbyVenues.subList(maxResultSize, mNearbyVenues.size()).clear();

                // Trim out the excess memory allocation using an implementation-specific call
                ((ArrayList) mNearbyVenues).trimToSize();
            }
        }

        /**
         * Returns up to maxVenues of the nearest contexts that are not expired, in distance order.
         */
        public List<LocationContextImpl> getClosestContexts(int maxVenues)
        {
            List<LocationContextImpl> contexts = new LinkedList<LocationContextImpl>();
            if (mNearbyVenues != null)
            {
                for (NearbyVenue nearbyVenue : mNearbyVenues)
                {
                    if (!nearbyVenue.context.isExpired())
                    {
                        contexts.add(nearbyVenue.context.getContext());
                        if (contexts.size() >= maxVenues)
                        {
                            break;
                        }
                    }
                }
            }

            return contexts;
        }

        /**
         * Returns the beacon of each region that belongs to an expired venue, in distance order;
         * fresh venues contribute nothing.
         */
        public List<Beacon> getStaleBeacons()
        {
            List<Beacon> beacons = new LinkedList<Beacon>();
            for (NearbyVenue nearbyVenue : mNearbyVenues)
            {
                if (nearbyVenue.context.isExpired())
                {
                    for (CachedRegion cachedRegion : nearbyVenue.regions)
                    {
                        beacons.add(cachedRegion.getRegionInfo().beaconRegion);
                    }
                }
            }

            return beacons;
        }

        @Override
        public String toString()
        {
            return mNearbyVenues.toString();
        }
    }
}
