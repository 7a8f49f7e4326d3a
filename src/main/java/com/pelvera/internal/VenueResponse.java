/*
 * Plain data shape of a venue lookup response, filled field by field by Json.deserialize: venues
 * with optional descriptions and regions, plus beacons to suppress. VenueCache.update turns it
 * into cache entries, and TurboUpdater reuses VenueInfo as its venue description.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.Name;

import java.util.List;

class VenueResponse
{
    public List<Venue> venues;
    /**
     * Each beacon listed here is cached as suppressed.
     */
    public List<Beacon> suppress;
    public Double distanceThreshold;

    public static class Venue
    {
        public String id;
        public VenueInfo description;
        public List<RegionInfo> regions;

        @Override
        public String toString()
        {
            return String.format("%s: %s (%s)", id,
                    description != null ? description.name : "[No Description]",
                    regions == null ? "no regions" : regions.toString());
        }
    }

    public static class VenueInfo
    {
        public String name;
        public Integer yextLocationId;
        public String listingUrl;
        public String updateUrl;
        /**
         * The JSON keys are "lat" and "long", and both must be present for the coordinates to be
         * kept.
         */
        @Name(value="lat")
        public Double latitude;
        @Name(value="long")
        public Double longitude;
    }

    public static class RegionInfo
    {
        public String id;
        public Beacon beacon;
        public ProximityCondition proximityCondition;

        @Override
        public String toString()
        {
            return beacon == null ? "null" : beacon.toString();
        }
    }
}
