package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds configuration as public final fields marked with ConfigValue and reads them through
 * reflection. Updates build a new instance and swap it in, so an instance's values stay fixed once
 * it is published and callers holding an old instance keep seeing old values.
 */
class ConfigManager {

    private static final String TAG = "ConfigManager";
    /**
     * Float and double values closer than this count as unchanged, so tiny numeric differences do
     * not fire listeners.
     */
    private static final double EPSILON = 1e-8;
    /**
     * Holds both boxed and primitive classes, because Field.getType reports int.class for an int
     * field, not Integer.class.
     */
    private static final Set<Class<?>> SUPPORTED_CLASSES = new HashSet<Class<?>>();

    static {
        SUPPORTED_CLASSES.add(String.class);
        SUPPORTED_CLASSES.add(Float.class);
        SUPPORTED_CLASSES.add(Float.TYPE);
        SUPPORTED_CLASSES.add(Integer.class);
        SUPPORTED_CLASSES.add(Integer.TYPE);
        SUPPORTED_CLASSES.add(Long.class);
        SUPPORTED_CLASSES.add(Long.TYPE);
        SUPPORTED_CLASSES.add(Double.class);
        SUPPORTED_CLASSES.add(Double.TYPE);
        SUPPORTED_CLASSES.add(Boolean.class);
        SUPPORTED_CLASSES.add(Boolean.TYPE);
    }

    /**
     * setValues wraps every failure in this exception, so callers catch one checked type.
     */
    public static class ConfigException extends Exception {
        public ConfigException(final Throwable cause) { super(cause); }
    }

    /**
     * Called after the new instance is swapped in, with the lock of the previous instance held.
     */
    public interface ConfigListener {
        public void onChange(final ConfigManager newConfig, final ConfigManager oldConfig);
    }

    /**
     * Runtime retention is required because getFieldMap reads this annotation reflectively. With
     * any other retention no field would be found and every update would be ignored.
     */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    @Documented
    private @interface ConfigValue {}

    // BEGIN CONFIGURATION
    // (Please keep fields in alphabetical order for ease of reading)
    // all config fields MUST BE PUBLIC, NON-STATIC, and FINAL
    // getValues will throw a RuntimeException if not
    // it will also throw if you use a type other than the supported types:
    //  String, Float, Integer, Long, Double, and Boolean (or their primitive equivalents)

    // How long to wait before acting on activity lifecycle changes, in milliseconds
    @ConfigValue
    public final int activityLifecycleDebounceWaitMilliseconds;

    // Initial default background interval in between scans (before backoff), in milliseconds
    @ConfigValue
    public final int backgroundBetweenScanPeriod;

    // Length of background scans in milliseconds
    @ConfigValue
    public final int backgroundScanPeriod;

    // How long "off" can we be withotu toppling over into a state where distaince is suppressed
    @ConfigValue
    public final int beaconExitThresholdSeconds;

    // The base path for service calls
    @ConfigValue
    public final String beaconServiceBasePath;

    // The base url for service calls
    @ConfigValue
    public final String beaconServiceBaseUrl;

    // After we enter a venue, beacons are suppressed for this listing and not shown for this many seconds.
    // The timer is restarted every time we see a new beacon in the venue, but only runs while we are outside the venue.
    @ConfigValue
    public final int beaconSuppressTime;

    // One time state of bluetooth enabled at first run
    @ConfigValue
    public final String bluetoothEnabled;

    // The current version of the configuration.
    @ConfigValue
    public final String configVersion = DEFAULT(null);

    // Prefix of the headers that carry content options
    @ConfigValue
    public final String contentOptionsHeaderPrefix;

    // How long cached contexts are considered fresh, in seconds
    @ConfigValue
    public final int contextMaxAge;

    // Default Connection timeout, in ms
    @ConfigValue
    public final Integer defaultConnectTimeout;

    // The global Proximity UUID
    @ConfigValue
    public final String defaultProximityUuid;

    // Default Read timeout, in ms
    @ConfigValue
    public final Integer defaultReadTimeout;

    // We use a delay between enter/exit actions to ensure only one state change can be dispatched within
    // this time period.  If there is pending action for a region, the most recent action is cached
    // and then dispatched when the timer goes off.
    @ConfigValue
    public final int enterExitDelayMilliseconds;

    // After this many seconds of no background activity, send out any events to the server.
    @ConfigValue
    public final int eventSendBackgroundThresholdSeconds;

    // How many seconds to buffer for event sending other than just forcing sessionstart immediately
    @ConfigValue
    public final int eventSendBufferSeconds;

    // How long to wait if a venue leaves that we don't send the "exit" event in case we are only
    // out of the venue briefly (e.g. a long hallway)
    @ConfigValue
    public final int exitVenueDebounceDelayMilliseconds;

    // How to format Facebook profile links for browsers, when we only have the FB ID.
    @ConfigValue
    public final String facebookBrowserLinkFormatString;

    // How to format Facebook profile links for apps, when we only have the FB ID.
    @ConfigValue
    public final String facebookProfileLinkFormatString;

    // How long HTML is considered fresh on the device, in seconds.
    @ConfigValue
    public final int htmlContentMaxAge;

    // How to format Instagram profile links for browsers, when we only have the Instagram username.
    @ConfigValue
    public final String instagramBrowserLinkFormatString;

    // How to format Instagram profile links for apps, when we only have the Instagram username.
    @ConfigValue
    public final String instagramProfileLinkFormatString;

    // The fastest rate at which the location will be changed from other applications.
    @ConfigValue
    public final long locationRequestFastestIntervalMilliseconds;

    // The rate at which the location will be updated.
    @ConfigValue
    public final int locationRequestIntervalMilliseconds = DEFAULT(3000);

    // How many cached contexts are we allowed at one time per venue group
    @ConfigValue
    public final int maxCachedContexts;

    // How many venues from the listing we will actually retain and hook up to beacons
    @ConfigValue
    public final int maxCacheLookupVenues;

    // Maximum number of beacons we will keep in the disk cache, will keep this many of most recently seen beacons in memory cache
    @ConfigValue
    public final int maxDiskBeacons;

    // Maximum number of venues we will keep in the disk cache, will keep this many of most recently seen venues in memory cache
    @ConfigValue
    public final int maxDiskVenues;

    // Maximum number of tracked library errors that we will record to disk
    @ConfigValue
    public final int maxErrorEventsToRecord;

    // Maximum number of cached html documents we will keep on the device without downloading
    @ConfigValue
    public final int maxHtmlDiskCacheItems;

    // Maximum number of cached html documents per device we will keep in memory device without downloading
    @ConfigValue
    public final int maxHtmlMemoryCacheItems;

    // How far ahead in the listing we will preload, 0 means only the venues in the listing.
    @ConfigValue
    public final int maxListingPreload;

    // Max MAC Addresses Supported
    @ConfigValue
    public final int maxMacCount;

    // Maximum number of beacons we will keep in the memory cache
    @ConfigValue
    public final int maxMemoryBeacons;

    // Maximum number of venues we will keep in the memory cache
    @ConfigValue
    public final int maxMemoryVenues;

    // Maximum number of server radii we will keep
    @ConfigValue
    public final int maxServerRadii;

    // Maximum number of tracked events that we will record
    @ConfigValue
    public final int maxTrackedEventsToRecord;

    // The maximum number of threads in the web request pool
    @ConfigValue
    public final int maximumWebRequestThreads;

    // The minimum distance before we will post a location update to listeners.
    @ConfigValue
    public final float minLocationUpdateDisplacement;

    // The minimum amount of time required between state saves.
    @ConfigValue
    public final int minTimeBetweenSaveStatesMilliseconds;

    // Estimated number of discovered beacons after each discovery cycle. This is used to split the graph in half to find an effective region for a venue (subdividing).
    @ConfigValue
    public final int postDiscoveryEstimatedMacCount;

    // How long venues added as provisional regions can remain unupdated before they are purged
    @ConfigValue
    public final int provisionalRegionMaxAge;

    // How long the venue listing is valid before we need to regenerate it
    @ConfigValue
    public final int regionMaxAge;

    // How long a server radius is considered fresh, in seconds
    @ConfigValue
    public final int serverRadiusMaxAge;

    // Default threshold for a significant change
    @ConfigValue
    public final float significantChangeDefaultThreshold;

    // How long each active scan is for subdividing discovery, in milliseconds
    @ConfigValue
    public final int subdividedScanDurationMilliseconds;

    // Bluetooth off intervals shorter than this are considered suspicious, in milliseconds
    @ConfigValue
    public final int suspiciouslyShortBluetoothOffIntervalMilliseconds;

    // How How long to wait for a discovery action before suppressing future BT actions
    @ConfigValue
    public final int timeToLetDiscoveryRunMilliseconds;

    // How long to wait for discovery cancellation after canceling in an action. 0 means no wait.
    @ConfigValue
    public final int timeToWaitForDiscoveryCancelMilliseconds;

    // Our Turbo Read Timeout, ms
    @ConfigValue
    public final Integer turboReadTimeout;

    // How to format Twitter profile links for browsers, when we only have the Twitter handle.
    @ConfigValue
    public final String twitterBrowserLinkFormatString;

    // How to format Twitter profile links for apps, when we only have the Twitter handle.
    @ConfigValue
    public final String twitterProfileLinkFormatString;

    // How many crashes/checkups in our checkup window will make us reset the Bluetooth stack?
    @ConfigValue
    public final int unrecoverableStateCrashCount;

    // How many seconds comprise the window used to track crashes?
    @ConfigValue
    public final int unrecoverableStateWindowSeconds;

    // How long to keep inactive web request threads alive, in seconds
    @ConfigValue
    public final int webRequestThreadKeepAliveSeconds;

    // BEGIN DEFAULT CONFIGURATION
    // Default configuration values should be set here. can be overwritten by
    // the server by specifying values in the JSON.
    ConfigManager() {
        // Every config field must be assigned here or at its declaration. copy() runs this
        // constructor and then overwrites each value, so these defaults only survive in the first
        // instance. Example: 12 * 60 * 60 = 43200 seconds, which is twelve hours.
        locationRequestFastestIntervalMilliseconds = DEFAULT(500);
        maxErrorEventsToRecord = DEFAULT(15);
        maxTrackedEventsToRecord = DEFAULT(50);
        eventSendBackgroundThresholdSeconds = DEFAULT(12 * 60 * 60);
        eventSendBufferSeconds = DEFAULT(10);
        beaconServiceBaseUrl = DEFAULT("https://ep.beacon-service.example");
        beaconServiceBasePath = DEFAULT("/smartstore/mobile/");
        htmlContentMaxAge = DEFAULT(24 * 60 * 60);
        maxHtmlDiskCacheItems = DEFAULT(10);
        maxHtmlMemoryCacheItems = DEFAULT(5);
        contentOptionsHeaderPrefix = DEFAULT("Yext-");
        maximumWebRequestThreads = DEFAULT(6);
        webRequestThreadKeepAliveSeconds = DEFAULT(60);
        defaultReadTimeout = DEFAULT(20_000);
        defaultConnectTimeout = DEFAULT(10_000);
        turboReadTimeout = DEFAULT(40_000);
        defaultProximityUuid = DEFAULT("d08c7ee8-0340-4ff1-86f4-0a33feebb76c");
        // The Integer is unboxed and widened, giving 8000.0f.
        significantChangeDefaultThreshold = DEFAULT(8000);
        minLocationUpdateDisplacement = DEFAULT(25);
        exitVenueDebounceDelayMilliseconds = DEFAULT(100);
        beaconSuppressTime = DEFAULT(24 * 60 * 60);
        // 60 * 60 * 24 * 7 = 604800 seconds, which is one week.
        regionMaxAge = DEFAULT(60 * 60 * 24 * 7);
        provisionalRegionMaxAge = DEFAULT(60 * 60 * 24);
        contextMaxAge = DEFAULT(60 * 60 * 24);
        maxMemoryBeacons = DEFAULT(1500);
        maxDiskBeacons = DEFAULT(1500);
        maxMemoryVenues = DEFAULT(1000);
        maxDiskVenues = DEFAULT(1000);
        maxCachedContexts = DEFAULT(3);
        maxListingPreload = DEFAULT(3);
        maxCacheLookupVenues = DEFAULT(20);
        maxServerRadii = DEFAULT(100);
        serverRadiusMaxAge = DEFAULT(60 * 60 * 24);
        enterExitDelayMilliseconds = DEFAULT(1000);
        activityLifecycleDebounceWaitMilliseconds = DEFAULT(500);
        facebookProfileLinkFormatString = DEFAULT("fb://profile/%s");
        facebookBrowserLinkFormatString = DEFAULT("http://facebook.com/%s");
        twitterProfileLinkFormatString = DEFAULT("twitter://user/?screen_name=%s");
        twitterBrowserLinkFormatString = DEFAULT("http://twitter.com/%s");
        instagramProfileLinkFormatString = DEFAULT("instagram://user/?username=%s");
        instagramBrowserLinkFormatString = DEFAULT("http://instagram.com/%s");
        backgroundScanPeriod = DEFAULT(2000);
        backgroundBetweenScanPeriod = DEFAULT(30_000);
        beaconExitThresholdSeconds = DEFAULT(20);
        subdividedScanDurationMilliseconds = 2000;
        // 2 * 60 * 1000 = 120000 ms, which is two minutes.
        minTimeBetweenSaveStatesMilliseconds = DEFAULT(2 * 60 * 1000);
        // 10 * 60 = 600, and the field is in milliseconds.
        suspiciouslyShortBluetoothOffIntervalMilliseconds = DEFAULT(10 * 60);
        maxMacCount = DEFAULT(1990);
        postDiscoveryEstimatedMacCount = DEFAULT(400);
        timeToLetDiscoveryRunMilliseconds = DEFAULT(5_000);
        timeToWaitForDiscoveryCancelMilliseconds = DEFAULT(2000);
        unrecoverableStateWindowSeconds = DEFAULT(60);
        unrecoverableStateCrashCount = DEFAULT(3);
        bluetoothEnabled = DEFAULT(XoneService.DEVICE_ENABLED_DEFAULT);

        // Not a config field, so getFieldMap skips it. copy() fills it separately.
        listeners = new HashSet<ConfigListener>();
    }

    // Passing defaults through a method keeps the final fields from becoming compile-time constants.
    private static <T> T DEFAULT(final T value) {
        return value;
    }
    // END CONFIGURATION

    private ConfigManager copy() throws IllegalAccessException {
        // Config values are copied one by one. The listener set is new, but it holds the same
        // listener objects as this one.
        final ConfigManager newConfig = new ConfigManager();
        final Map<String, Field> fields = getFieldMap();
        for (final Field field : fields.values()) {
            field.set(newConfig, field.get(this));
        }
        newConfig.listeners.addAll(this.listeners);
        return newConfig;
    }

    /**
     * Null-safe. Two nulls are equal. Values of different classes are never equal, so Integer 5
     * and Long 5 differ.
     */
    private static boolean equal(final Object obj1, final Object obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }

        // Checking the classes first keeps the casts below from throwing.
        if (!obj1.getClass().equals(obj2.getClass())) {
            return false;
        }

        if (obj1 instanceof Float) {
            final Float float1 = (Float) obj1;
            final Float float2 = (Float) obj2;
            if (!(Math.abs(float1 - float2) < EPSILON)) {
                return false;
            }
        } else if (obj1 instanceof Double) {
            final Double double1 = (Double) obj1;
            final Double double2 = (Double) obj2;
            if (!(Math.abs(double1 - double2) < EPSILON)) {
                return false;
            }
        } else {
            return obj1.equals(obj2);
        }

        return true;
    }

    /**
     * Rebuilt on every call. A config field with the wrong modifiers or type throws a
     * RuntimeException at the first getValues, copy or setValues call.
     */
    private static Map<String, Field> getFieldMap() {
        final Map<String, Field> fields = new HashMap<String, Field>();
        for (final Field field : ConfigManager.class.getDeclaredFields()) {
            if (field.getAnnotation(ConfigValue.class) != null) {
                if (Modifier.isStatic(field.getModifiers())
                    || !Modifier.isPublic(field.getModifiers())
                    || !Modifier.isFinal(field.getModifiers())) {
                    throw new RuntimeException("Invalid ConfigValue field " + field.getName() + ": must be public, non-static, and non-final");
                }

                boolean supported = false;
                for (final Class<?> tryType : SUPPORTED_CLASSES) {
                    // A type passes if any supported class can be assigned to it. Primitive and
                    // String fields therefore need an exact match, while a supertype such as
                    // Number also passes.
                    if (field.getType().isAssignableFrom(tryType)) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    throw new RuntimeException("Unsupported config field type for " + field.getName() + " (" + field.getType() + ")");
                }

                // Required before Field.set can write a final field. Without it the write throws
                // IllegalAccessException even though the field is public.
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
        }
        return fields;
    }

    /**
     * Returns the current instance. After a successful setValues this is a different object than
     * before.
     */
    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Manual exercise of setValues. Keys that match no config field, such as most of these, are
     * silently skipped.
     */
    public static void main(final String[] args) throws Exception {
        System.out.println("INITIAL VALUES: " + ConfigManager.getInstance().getValues());
        ConfigManager.getInstance().addListener(new ConfigListener() {
            @Override
            public void onChange(final ConfigManager newConfig, final ConfigManager oldConfig) {
                System.out.println("CONFIG CHANGED! New values: " + newConfig.getValues());
            }
        });
        System.out.println("Trying string values....");
        final Map<String, Object> newValues = new HashMap<String, Object>();
        newValues.put("idfaRefreshDelaySeconds", "500");
        newValues.put("defaultProximityUuid", "quinn");
        System.out.println("Setting.... " + newValues);
        getInstance().setValues(newValues);
        newValues.put("doubleTest", 55.5);
        System.out.println("Setting.... " + newValues);
        ConfigManager.getInstance().setValues(newValues);
        System.out.println("VALUES=" + ConfigManager.getInstance().getValues());

        System.out.println("Trying nativeish values....");
        final Map<String, Object> newValues2 = new HashMap<String, Object>();
        newValues2.put("maxFooCount", 13);
        newValues2.put("intObj", 50);
        newValues2.put("floatTest", 19.3f);
        newValues2.put("boolValue", false);
        newValues2.put("bigBool", true);
        newValues2.put("doubleTest", 66.6);
        newValues2.put("numQuinns", 7);
        System.out.println("Setting.... " + newValues2);
        ConfigManager.getInstance().setValues(newValues2);

        System.out.println("Trying compatible values....");
        final Map<String, Object> newValues3 = new HashMap<String, Object>();
        newValues3.put("maxFooCount", 123f);
        newValues3.put("intObj", 500.0);
        newValues3.put("floatTest", 99);
        newValues3.put("doubleTest", 99);
        System.out.println("Setting.... " + newValues3);
        ConfigManager.getInstance().setValues(newValues3);
    }

    /**
     * Converts the value to the field's declared type through Json.deserializeSimple. A null
     * result is stored in boxed and String fields but rejected for primitives. The
     * IllegalArgumentException aborts the whole update in setValues.
     */
    private void setFieldValue(final Field field, final Object value) throws IllegalAccessException, InvocationTargetException, SerializationException {
        final Object converted = Json.deserializeSimple(field.getType(), value);
        if (converted == null) {
            if (field.getType().isPrimitive()) {
                throw new IllegalArgumentException("Can't set primitive to null value for " + field.getName());
            } else {
                field.set(this, null);
            }
        } else {
            field.set(this, converted);
        }
    }

    /**
     * Guarded by this instance's monitor.
     */
    private Set<ConfigListener> listeners;

    public void addListener(final ConfigListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    /**
     * Returns a snapshot keyed by field name, with primitives boxed. No lock is needed because an
     * instance's values are fixed once published.
     */
    public Map<String, Object> getValues() {
        try {
            final Map<String, Object> values = new HashMap<String, Object>();
            for (final Map.Entry<String, Field> entry : getFieldMap().entrySet()) {
                values.put(entry.getKey(), entry.getValue().get(this));
            }
            return values;
        } catch(final IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void removeListener(final ConfigListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Applies all entries to a copy and skips unknown keys. Any failure throws before the swap and
     * leaves the current instance untouched. The copy replaces the instance even when nothing
     * changed. Returns true only if at least one value differs from this instance.
     */
    public boolean setValues(final Map<String, Object> valuesSet) throws ConfigException {
        synchronized (this) {
            // A caller that waited here while another update swapped in a newer instance applies
            // its values to that one, so the other update is not lost.
            if (this != InstanceHolder.INSTANCE) {
                return InstanceHolder.INSTANCE.setValues(valuesSet);
            }
            try {
                boolean changed = false;
                final ConfigManager newConfig = copy();
                final Map<String, Field> fields = getFieldMap();
                for (Map.Entry<String, Object> entry : valuesSet.entrySet()) {
                    final Field field = fields.get(entry.getKey());
                    if (field != null) {
                        newConfig.setFieldValue(field, entry.getValue());
                        // Re-sending an identical value does not count as a change.
                        if (!equal(field.get(this), field.get(newConfig))) {
                            changed = true;
                        }
                    }
                }

                // The swap happens before notification, so listeners that call getInstance already
                // see the new values.
                InstanceHolder.INSTANCE = newConfig;
                if (changed) {
                    // Iterates this instance's set, which the new instance copied in copy().
                    for (final ConfigListener listener : listeners) {
                        try {
                            listener.onChange(newConfig, this);
                        } catch (final RuntimeException e) {
                            // A failing listener is recorded and logged, and the remaining
                            // listeners still run.
                            new TrackedError(e).record();
                            DebugLog.e(TAG, "Unexpected exception in listener", e);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (final Exception e) {
                // Wrap all exceptions in ConfigException.
                throw new ConfigException(e);
            }
        }
    }

    public JSONObject toJSON() {
        return new JSONObject(getValues());
    }

    /**
     * Forwards every top-level key as-is. The nested lock in setValues is on the same monitor, and
     * Java monitors are reentrant.
     */
    public boolean updateWithJSON(final JSONObject json) throws ConfigException, JSONException {
        synchronized (this) {
            final Iterator<String> keys = json.keys();
            final Map<String, Object> newValues = new HashMap<String, Object>();
            while (keys.hasNext()) {
                final String key = keys.next();
                newValues.put(key, json.get(key));
            }
            return setValues(newValues);
        }
    }

    /**
     * Holder class, so the first instance is created when getInstance is first called. setValues
     * reassigns the field afterwards.
     */
    private static class InstanceHolder {
        public static volatile ConfigManager INSTANCE = new ConfigManager();
    }
}
