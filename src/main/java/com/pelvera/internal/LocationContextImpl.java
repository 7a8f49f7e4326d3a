/*
 * Holds one location's identity, metadata, current HTML and content options, plus the listing
 * WebView wrapper preloaded for it, with equality based on the identifier alone. listenForUpdates
 * runs a TurboUpdater whose callback overwrites changed metadata, refreshes the venue cache and,
 * on the main thread, notifies the update listener and releases the wrapper. New HTML from that
 * callback is stored here and in the web content cache. preloadListing creates the wrapper on the
 * main thread, and the wrapper registers itself back through setWebViewWrapper.
 */
package com.pelvera.internal;

import android.os.Handler;
import android.os.Looper;

import com.pelvera.LocationContext;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.util.Map;

class LocationContextImpl implements LocationContext {

  /**
   * Plain mutable coordinate pair with no validation.
   */
  public static class LatLong {
    public double latitude;
    public double longitude;
  }

  private final static String TAG = "LocationContextImpl";

  private String mIdentifier;
  private Integer mYextLocationId;
  private String mPartnerListingId;
  private String mLocationName;
  private String mContentUrl;
  private String mUpdateUrl;
  private Map<String, String> mContentOptions;
  private LatLong mLatLong;
  /**
   * True only after the identifier-only constructor; the no-argument constructor leaves it false.
   */
  private boolean mIsEmpty;

  /**
   * Non-null only between listenForUpdates and stopUpdates.
   */
  private TurboUpdater mTurboUpdater = null;

  private String mHtml;
  private Runnable mUpdateListener = null;
  /**
   * Set and cleared by ListingWebViewWrapper itself when it is created or releases this context.
   */
  private ListingWebViewWrapper mListingWebViewWrapper;
  private boolean mRecordedTipShown;
  private boolean mDismissedByUser;

  LocationContextImpl() { }

  LocationContextImpl(String identifier) {
    mIdentifier = identifier;
    mIsEmpty = true;
  }

  LocationContextImpl(String identifier, Integer yextLocationId, String partnerListingId, String locationName, String contentUrl, String updateUrl, LatLong latLong) {
    mIsEmpty = false;
    mIdentifier = identifier;
    mYextLocationId = yextLocationId;
    mPartnerListingId = partnerListingId;
    mLocationName = locationName;
    mContentUrl = contentUrl;
    mUpdateUrl = updateUrl;
    mLatLong = latLong;
  }

  /**
   * True only when the new value is non-null and differs, so a null in an update never clears a
   * stored field. Example: changed(null, "x") is false, changed("y", "x") is true.
   */
  private static <T> boolean changed(T test, T control) {
    return (test != null && !test.equals(control));
  }

  void cleanupListing() {
    if (mListingWebViewWrapper != null) {
      mListingWebViewWrapper.releaseFromContext();
    }
  }

  /**
   * Only identity and metadata are copied into a non-empty instance; HTML, options, wrapper,
   * updater, listener and flags are left out.
   */
  public LocationContextImpl copyWithoutContent() {
    return new LocationContextImpl(
            mIdentifier,
            mYextLocationId,
            mPartnerListingId,
            mLocationName,
            mContentUrl,
            mUpdateUrl,
            mLatLong
    );
  }

  @Override
  public boolean equals(Object locationContext) {
    if (!(locationContext instanceof LocationContextImpl)) {
      return false;
    }

    if (locationContext == this) {
      return true;
    }

    LocationContextImpl location = (LocationContextImpl)locationContext;
    // Identity was already checked above, so for two contexts without identifiers this always
    // yields false.
    if (mIdentifier == null && location.mIdentifier == null) {
      return super.equals(locationContext);
    }

    // A null identifier on this side never matches a non-null one.
    return (mIdentifier != null && mIdentifier.equals(location.mIdentifier));
  }

  Map<String, String> getContentOptions() {
    return mContentOptions;
  }

  String getContentUrl() {
    return mContentUrl;
  }

  @Override
  public boolean getDismissedByUser() {
    return mDismissedByUser;
  }

  String getHtml() {
    return mHtml;
  }

  String getIdentifier() {
    return mIdentifier;
  }

  LatLong getLatLong() {
    return mLatLong;
  }

  @Override
  public String getLocationName() {
    return mLocationName;
  }

  @Override
  public String getPartnerListingId() {
    return mPartnerListingId;
  }

  ListingWebViewWrapper getWebViewWrapper() {
    return mListingWebViewWrapper;
  }

  @Override
  public Integer getYextLocationId() {
    return mYextLocationId;
  }

  boolean hasRecordedTipShown() {
    return mRecordedTipShown;
  }

  @Override
  public int hashCode() {
    // Mirrors equals: the identifier's hash, or the identity hash when there is none.
    if (mIdentifier == null) {
      return super.hashCode();
    }
    return  mIdentifier.hashCode();
  }

  public boolean isEmpty() {
    return mIsEmpty;
  }

  void listenForUpdates() {
    // Stopping first keeps at most one updater running per context.
    stopUpdates();
    if (mUpdateUrl == null) {
      DebugLog.i(TAG, "No update URL, so we won't do Turbo updates");
      return;
    }

    mTurboUpdater = new TurboUpdater(mUpdateUrl, new TurboUpdater.Callback() {
      @Override
      public void onUpdate(String html, Map<String, String> contentOptions, VenueResponse.VenueInfo venueInfo) {
        if (venueInfo != null) {
          boolean venueInfoUpdated = false;

          if (changed(venueInfo.yextLocationId, mYextLocationId)) {
            venueInfoUpdated = true;
            mYextLocationId = venueInfo.yextLocationId;
          }

          if (changed(venueInfo.name, mLocationName)) {
            venueInfoUpdated = true;
            mLocationName = venueInfo.name;
          }

          if (changed(venueInfo.listingUrl, mContentUrl)) {
            venueInfoUpdated = true;
            mContentUrl = venueInfo.listingUrl;
          }

          if (changed(venueInfo.updateUrl, mUpdateUrl)) {
            venueInfoUpdated = true;
            mUpdateUrl = venueInfo.updateUrl;
          }

          // Runs on the main looper because releasing the wrapper destroys a WebView; the next
          // preloadListing then builds a fresh wrapper from the updated URLs.
          if (venueInfoUpdated) {
            VenueCache.getInstance().update(copyWithoutContent());

            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                if (mUpdateListener != null) {
                  mUpdateListener.run();
                }
                cleanupListing();
              }
            });
          }
        }
        // HTML updates apply even without venue info, and are cached under the content URL as
        // possibly just changed above.
        if (html != null) {
          mHtml = html;
          mContentOptions = contentOptions;
          WebContentLoader.getInstance().updateCache(mContentUrl, html, contentOptions);
        }
      }
    });
    mTurboUpdater.start();
  }

  /**
   * Does nothing if a wrapper exists; otherwise creates one immediately on the main thread or
   * posts the work there, recording any IOException on the service thread.
   */
  void preloadListing() {
    if (mListingWebViewWrapper != null) {
      return;
    }
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          ListingWebViewWrapper.create(XoneService.getInstance(), LocationContextImpl.this);
        } catch (final IOException ex) {
          XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
              new TrackedError(ex).record();
            }
          });
        }
      }
    };

    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      r.run();
    } else {
      new Handler(Looper.getMainLooper()).post(r);
    }
  }

  void recordedTipShown() {
    mRecordedTipShown = true;
  }

  void setContentOptions(Map<String, String> contentOptions) {
    mContentOptions = contentOptions;
  }

  @Override
  public void setDismissedByUser(boolean dismissed) {
    mDismissedByUser = dismissed;
  }

  void setHtml(String html) {
    mHtml = html;
  }

  @Override
  public void setUpdateListener(Runnable r) {
    mUpdateListener = r;
  }

  void setWebViewWrapper(ListingWebViewWrapper listingWebViewWrapper) {
    mListingWebViewWrapper = listingWebViewWrapper;
  }

  void stopUpdates() {
    if (mTurboUpdater != null) {
      mTurboUpdater.stop();
      mTurboUpdater = null;
    }
  }
}
