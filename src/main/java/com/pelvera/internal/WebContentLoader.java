/*
 * Loads HTML for a URL, serving it from a memory-and-disk cache while it is still fresh and
 * otherwise fetching it with an HTTP GET and storing the result. Every URL first gets an
 * sdkVersion query parameter, and that tagged string is both the request URL and the cache key, so
 * updateCache and load share an entry only when given the same base URL. Response headers with the
 * configured content-options prefix become a name-to-value map that travels with the HTML to the
 * Callback and into the cache. Cache capacities follow ConfigManager changes through a listener
 * registered once in the singleton's constructor.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
class WebContentLoader {

    /**
     * Cache entry pairing fetched HTML with its parsed content options, keyed by the versioned
     * URL; the max age is read from ConfigManager on every call rather than fixed when the entry
     * is stored.
     */
    private static class CachedWebContent extends CachedObject<String> {
        private Map<String, String> mContentOptions;
        private String mHtml;
        private String mUrlString;

        @Override
        public String getCacheKey() {
            return this.mUrlString;
        }

        public Map<String, String> getContentOptions() {
            return this.mContentOptions;
        }

        public String getHtml() {
            return this.mHtml;
        }

        @Override
        public int getMaxAgeSeconds() {
            return ConfigManager.getInstance().htmlContentMaxAge;
        }

        public void setContentOptions(Map<String, String> contentOptions) {
            this.mContentOptions = contentOptions;
        }

        public void setHtml(String html) {
            this.mHtml = html;
        }

        public void setUrlString(String urlString) {
            this.mUrlString = urlString;
        }
    }

    /**
     * For a non-null callback, each load call ends in one call to error or loaded: synchronously
     * on the caller's thread for bad input or a fresh hit, and on the service thread for anything
     * fetched.
     */
    public interface Callback {
        void error(Exception exception);

        void loaded(String html, Map<String, String> contentOptions);
    }

    /**
     * Holder idiom: the loader, with its cache and config listener, is created on the first
     * getInstance call, and class initialisation ensures it is created only once.
     */
    private static class SingletonHolder {
        private static WebContentLoader INSTANCE = new WebContentLoader();
    }

    private static final String DISK_CACHE_PREFIX = "com_yext_xone";
    private static final String DISK_CACHE_SUBDIRECTORY = "XoneWebContentCache";
    private static final String DISK_CACHE_SUFFIX = ".xcc";
    static final String SDK_VERSION_PARAMETER_NAME = "sdkVersion";
    private static final String TAG = "WebContentLoader";
    /**
     * Capacities are read once here; later config changes reach the cache only through the
     * listener registered in the constructor.
     */
    private DiskBackedCache<String, CachedWebContent> mDiskBackedCache = new DiskBackedCache<>(CachedWebContent.class, DISK_CACHE_SUBDIRECTORY, DISK_CACHE_PREFIX, DISK_CACHE_SUFFIX, ConfigManager.getInstance().maxHtmlMemoryCacheItems, ConfigManager.getInstance().maxHtmlDiskCacheItems);

    private WebContentLoader() {
        this.mDiskBackedCache.init();
        ConfigManager.getInstance().addListener(new ConfigManager.ConfigListener() {
            @Override
            public void onChange(ConfigManager newConfig, ConfigManager oldConfig) {
                // Only capacities that actually changed are pushed to the cache.
                if (newConfig.maxHtmlMemoryCacheItems != oldConfig.maxHtmlMemoryCacheItems) {
                    WebContentLoader.this.mDiskBackedCache.setInMemoryCapacity(newConfig.maxHtmlMemoryCacheItems);
                }
                if (newConfig.maxHtmlDiskCacheItems != oldConfig.maxHtmlDiskCacheItems) {
                    WebContentLoader.this.mDiskBackedCache.setDiskCapacity(newConfig.maxHtmlDiskCacheItems);
                }
            }
        });
    }

    public static WebContentLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Keeps headers whose name starts with the configured prefix (case-sensitive), strips the
     * prefix and keeps only the first value. With prefix "P-", header "P-Theme: [dark, light]"
     * gives {"Theme": "dark"}. Null names, such as the status-line entry HttpURLConnection
     * reports, and empty value lists are skipped.
     */
    public static Map<String, String> parseContentOptions(Map<String, List<String>> headers) {
        HashMap contentOptions = new HashMap();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().startsWith(ConfigManager.getInstance().contentOptionsHeaderPrefix) && entry.getValue().size() > 0) {
                contentOptions.put(entry.getKey().substring(ConfigManager.getInstance().contentOptionsHeaderPrefix.length()), entry.getValue().get(0));
            }
        }
        return contentOptions;
    }

    private String urlWithVersion(String url) {
        return Uri.parse(url).buildUpon().appendQueryParameter(SDK_VERSION_PARAMETER_NAME, "1.1.6").build().toString();
    }

    public void load(String url, final Callback callback) {
        // Bad input is reported through the callback and never reaches the cache or the network.
        if (url == null || url.isEmpty()) {
            if (callback != null) {
                callback.error(new IllegalArgumentException("Null or empty URL"));
                return;
            }
            return;
        }
        final String urlWithVersion = urlWithVersion(url);
        CachedWebContent cachedWebContent = this.mDiskBackedCache.get(urlWithVersion);
        // Miss: fetch, cache the result, then notify. A failed fetch caches nothing, so the next
        // load retries the network.
        if (cachedWebContent == null) {
            WebRequestManager.getInstance().get(urlWithVersion, new WebRequestManager.WebCallback() {
                @Override
                public void onException(Exception exc) {
                    if (callback != null) {
                        callback.error(exc);
                    }
                }

                @Override
                public void onSuccess(String html, Map<String, List<String>> headers) {
                    Map<String, String> contentOptions = WebContentLoader.parseContentOptions(headers);
                    CachedWebContent newContent = new CachedWebContent();
                    newContent.setUrlString(urlWithVersion);
                    newContent.setHtml(html);
                    newContent.setContentOptions(contentOptions);
                    WebContentLoader.this.mDiskBackedCache.put(urlWithVersion, newContent);
                    if (callback != null) {
                        callback.loaded(html, contentOptions);
                    }
                }
            }).send();
        } else {
            DebugLog.d(TAG, "Cache hit");
            // A fresh hit is delivered at once, with no request.
            if (!cachedWebContent.isExpired()) {
                if (callback != null) {
                    callback.loaded(cachedWebContent.getHtml(), cachedWebContent.getContentOptions());
                    return;
                }
                return;
            }
            DebugLog.d(TAG, "Expired");
            // The stale entry is dropped before refetching, so if the request fails, later loads
            // go to the network instead of serving the old HTML.
            this.mDiskBackedCache.remove(urlWithVersion);
            WebRequestManager.getInstance().get(urlWithVersion, new WebRequestManager.WebCallback() {
                @Override
                public void onException(Exception exc) {
                    if (callback != null) {
                        callback.error(exc);
                    }
                }

                @Override
                public void onSuccess(String html, Map<String, List<String>> headers) {
                    Map<String, String> contentOptions = WebContentLoader.parseContentOptions(headers);
                    CachedWebContent newContent = new CachedWebContent();
                    newContent.setUrlString(urlWithVersion);
                    newContent.setHtml(html);
                    newContent.setContentOptions(contentOptions);
                    // The entry is stored before the callback runs.
                    WebContentLoader.this.mDiskBackedCache.put(urlWithVersion, newContent);
                    if (callback != null) {
                        callback.loaded(html, contentOptions);
                    }
                }
            }).send();
        }
    }

    /**
     * Replaces whatever entry the versioned URL has with caller-supplied content. Unlike load, the
     * URL is not checked for null or empty.
     */
    public void updateCache(String url, String html, Map<String, String> contentOptions) {
        String urlWithVersion = urlWithVersion(url);
        CachedWebContent cachedWebContent = new CachedWebContent();
        cachedWebContent.setUrlString(urlWithVersion);
        cachedWebContent.setHtml(html);
        cachedWebContent.setContentOptions(contentOptions);
        this.mDiskBackedCache.put(urlWithVersion, cachedWebContent);
    }
}
