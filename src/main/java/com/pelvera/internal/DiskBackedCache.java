package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

import com.pelvera.internal.utilities.DebugLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 *  A cache which is backed up with the disk to persist data across device restarts.
 *
 * @param <K>       Type used as the key.
 * @param <V>       Type of data that will be written to disk
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class DiskBackedCache<K, V extends DiskBackedCache.DiskCachable<K>> {

    private static final String sType = "DiskBasedCache";

    /**
     * Implementations need a no-argument constructor, which may be private. get() and init() build
     * a throwaway instance by reflection, call deserializeFromString on it and cast the result to
     * V.
     */
    public interface DiskCachable<T> {
        /**
         * @return String representation of disk-cachable object
         */
        String  serializeToString();

        /**
         * @param str   data string
         *
         * @return  object of this class which represents the given data string
         * @throws  ClassNotFoundException if deserialization fails.
         */
        DiskCachable    deserializeFromString(String str) throws ClassNotFoundException;

        /**
         * @return  Key which is used to identify object in the cache.
         */
        T getCacheKey();
    }

    // The manager class to be used to create, delete and read from the disk.
    private DiskManager          mDiskManager;

    // The name of the sub-directory in which cache data is stored.
    private String          mSubDirectory;
    // Prefix for all files in this cache
    private String          mFilePrefix;
    // Suffix for all files in this cache
    private String          mFileSuffix;

    // The LRU cache to store objects in memory.
    private LruCache<K, V>  mMemoryCache;
    // The LRU cache to store serialized objects on disk. Deletes files when entries are evicted.
    private LruCache<K, String>      mDiskCache;

    // The type class that will be deserialized from disk
    private Class<V>        mClazz;

    /**
     * @param clazz         Class of object to be serialized / deserialized
     * @param directory     Directory that will be used to store data on disk
     * @param filePrefix    Prefix added to all files in this cache
     * @param fileSuffix    Suffix added to all files in this cache
     * @param cacheCapacity Maximum number of items kept in memory
     * @param diskCapacity  Maximum number of items allowed on disk
     */
    public DiskBackedCache(Class<V> clazz, String directory, String filePrefix, String fileSuffix, int cacheCapacity, int diskCapacity) {
        // Both caches start empty; call init() to load files written in an earlier run.
        this.mClazz         = clazz;
        this.mSubDirectory  = directory;
        this.mFilePrefix    = filePrefix;
        this.mFileSuffix    = fileSuffix;
        this.mDiskManager   = new com.pelvera.internal.DiskManager();

        // LruCache counts each entry as size one, so capacities are entry counts. Each must be
        // above zero or the LruCache constructor throws.
        this.mMemoryCache   = new LruCache<>(cacheCapacity);
        // Maps each key to its file path. Every eviction, removal or replacement here deletes the
        // old file.
        this.mDiskCache     = new DiskLruCache(diskCapacity);
    }

    /*
     * Callback from disk cache. Deletes files from the disk when they aren't in the cache.
     */
    private void entryRemovedFromDiskCache(boolean evicted, K key, String oldValue, String newValue) {
        DebugLog.d(sType,
                "Entry removed from disk cache: " + key + " evicted: " + evicted + " old: " + oldValue + " new: " + newValue);
        // oldValue is always a path stored by put() or init(). When put() replaces a key, evicted
        // is false and newValue is the new file, so only the superseded file is deleted.
        File toDelete = new File(oldValue);
        mDiskManager.deleteFile(toDelete);
    }

    /*
     * Resizes or recreates a cache with the specified capacity. Attempts to go through the resize
     * method if SDK version supports it. Recreate just re-adds everything to a similar cache with
     * a new capacity.
     */
    @SuppressWarnings("unchecked")
    private <Y> LruCache<K, Y> resizeOrRecreate(LruCache<K, Y> cache, int size) {
        // If we're in Lollipop or newer, just resize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shrinking trims at once, so for the disk cache the least recently used entries lose
            // their files here.
            cache.resize(size);
            return cache;
        } else { // Otherwise recreate a new cache with the same elements
            // Needs a public constructor taking only an int on the cache's runtime class, except for
            // the inner DiskLruCache, which has none and is built directly.
            // snapshot() runs from least to most recently used, so re-adding in that order keeps
            // recency, and a smaller size evicts the oldest first.
            try {
                // Make new cache of the new size, through the constructor of the passed in cache's
                // class
                LruCache<K, Y> newCache = cache instanceof DiskBackedCache.DiskLruCache ? (LruCache<K, Y>) new DiskLruCache(size)
                        : (LruCache<K, Y>) cache.getClass().getConstructor(int.class).newInstance(size);
                // Go through all the elements from the old cache
                for (Map.Entry<K, Y> e : cache.snapshot().entrySet()) {
                    // Add them to the new cache
                    newCache.put(e.getKey(), e.getValue());
                }
                // Return the newly created and filled cache
                return newCache;
            } catch (InstantiationException | IllegalAccessException |
                    InvocationTargetException | NoSuchMethodException e) {
                // If there is an exception, return the old cache
                new TrackedError(e).record();
                // On failure the old cache keeps its old capacity.
                return cache;
            }
        }
    }

    /*
     * The overridden LRU cache that deletes files when items are removed from disk.
     */
    private class DiskLruCache extends LruCache<K, String> {

        public DiskLruCache(int size) {
            super(size);
        }

        @Override
        protected void entryRemoved(boolean evicted, K key, String oldValue, String newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Pass call to class for cleanup of removed files
            entryRemovedFromDiskCache(evicted, key, oldValue, newValue);
        }

    }

    /**
     * @param   key  cache key used to search for value
     *
     * @return  null if not found.
     */
    public V get(K key) {
        // Check whether an item is in the memory cache first
        V res = mMemoryCache.get(key);
        // If so, return it
        if (res != null) {
            DebugLog.d(sType, "Memory cache hit");
            // Mark it as used more recently so we don't delete the file
            mDiskCache.get(key);
            return res;
        }

        // Otherwise check the disk
        String path = mDiskCache.get(key);
        // If found, then read it into memory
        if (path != null) {
            File file = new File(path);
            try {
                // Read the file
                String data = mDiskManager.readFile(file);

                // construct new object
                Constructor c = mClazz.getDeclaredConstructor();
                c.setAccessible(true);
                DiskCachable newObj = (DiskCachable) c.newInstance();
                // The reflectively built instance only serves as a factory; the returned object is
                // what gets cached.
                res = (V) newObj.deserializeFromString(data);

                // Put it in the memory cache as well
                mMemoryCache.put(key, res);

                // Return it
                return res;
            } catch (IOException | ClassNotFoundException e) {
                // If deserialization fails, return nothing and delete the file
                mDiskManager.deleteFile(file);
            } catch (InstantiationException | IllegalAccessException |
                    InvocationTargetException | NoSuchMethodException e) {
                // These mean mClazz has no usable no-argument constructor, which deleting the file
                // cannot cure, so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * @return  All objects contained in memory cache.
     */
    public Collection<V> getAllFromMemory() {
        // A copy, so later cache changes don't show through.
        return mMemoryCache.snapshot().values();
    }

    /**
     * Loads up all cache data currently on disk. Should be called when cache is created.
     */
    public void init() {
        // Empty when the sub-directory does not exist yet.
        List<File> files = mDiskManager.getCacheFiles(mSubDirectory);
        // Go through all cache files on disk
        for (File file : files) {
            try {
                // Read the file contents
                String data = mDiskManager.readFile(file);

                // construct new object
                Constructor c = mClazz.getDeclaredConstructor();
                c.setAccessible(true);
                DiskCachable newObj = (DiskCachable) c.newInstance();
                // A null key below is handled like unreadable data: the file is deleted.
                V res = (V) newObj.deserializeFromString(data);

                // Get the cache key of the object
                K key = res.getCacheKey();
                // If it deserialized properly, there should be a key. Throw an exception otherwise
                if (key == null) throw new IOException("Null cache key: possible deserialization problem");

                // Put the path of the file in the disk cache and the object in the memory cache
                DebugLog.d(sType, "Loaded file in init() from disk: " + key);
                // With more files than cacheCapacity, earlier ones only leave memory and their
                // paths stay. With more than diskCapacity, the files loaded first are deleted, and
                // listing order is unspecified.
                mMemoryCache.put(key, res);
                // If two files hold the same key, this replaces the first path and the callback
                // deletes that file.
                mDiskCache.put(key, file.getPath());
            } catch (ClassNotFoundException | IOException e) {
                // If stuff fails, just don't load it in the cache and delete the file.
                DebugLog.e(sType, "Could not deserialize file " + file.getName(), e);
                mDiskManager.deleteFile(file);
            } catch (InstantiationException | IllegalAccessException |
                    InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * @param   key     Key used to identify object in cache
     * @param   cache   Object to be put into cache.
     */
    public void put(K key, V cache) {
        if (cache == null) {
            DebugLog.w(sType, "Content is null, cannot not save in cache");
            return;
        }

        String cacheStr = cache.serializeToString();
        if (cacheStr == null) {
            DebugLog.w(sType, "Content serializes to null, cannot not save in cache");
            return;
        }

        // Every put gets a new random file, so storing an existing key writes a second file and
        // the replacement callback deletes the first.
        File file = mDiskManager.createCacheFile(mSubDirectory, mFilePrefix, mFileSuffix);

        try {
            // The caches change only after a successful write; on IOException neither is touched.
            mDiskManager.writeFile(file, cacheStr);
            // key should equal cache.getCacheKey(), because after a restart init() files objects
            // under getCacheKey().
            mDiskCache.put(key, file.getPath());
            mMemoryCache.put(key, cache);
        } catch (IOException e) {
            DebugLog.e(sType, "Error writing object to DiskBackedCache", e);
        }
    }

    /**
     * @param   key     Cache key of object to remove.
     */
    public void remove(K key) {
        // The path stays in the disk cache, so a later get(key) reloads the object from its file
        // while the entry remains.
        mMemoryCache.remove(key);
        // Deleting the file is handled by the LRU disk cache
    }

    /**
     * @param   diskCapacity    Maximum number of objects allowed on disk
     */
    public void setDiskCapacity(int diskCapacity) {
        // Reassigned because older SDKs return a new instance.
        mDiskCache = resizeOrRecreate(mDiskCache, diskCapacity);
    }

    /**
     * @param   memCapacity     Max number of objects in memory.
     */
    public void setInMemoryCapacity(int memCapacity) {
        mMemoryCache = resizeOrRecreate(mMemoryCache, memCapacity);
    }
}
