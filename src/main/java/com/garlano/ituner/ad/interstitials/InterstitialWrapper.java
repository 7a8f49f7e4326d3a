/*
 * Preloads one interstitial by walking mPriorities. request starts the load for the network at
 * index, and each SDK callback goes to answered, which on fill stores a Runnable that shows the ad
 * and on no fill asks the next index. mShow and mLoadedNetwork are the state shared between
 * loading and forceShowInterstitial, which counts zaps and shows the ad only on every n-th one.
 * mRefresh bumps mRequest and restarts the walk, so callbacks of the older walk are ignored.
 * onCreate must run before onStart, because it builds the handler that every refresh uses.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.ads.AdRegistration;
import com.facebook.ads.InterstitialAd;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.ad.banners.BannerWrapper;
import com.garlano.ituner.analytics.Analytics;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Keeps one interstitial loaded from the networks in priority order (the first that fills wins),
 * loading it again every refresh period so it stays fresh. Radio zapping shows it on every
 * VersionManager.getShowInterstitialEvery()-th zap; a new one is loaded right after.
 */
public class InterstitialWrapper {

    private Activity mActivity;
    private String[] mPriorities;
    /**
     * Delay in ms between the end of a walk, by fill or by no fill, and the next walk.
     */
    private int mRefreshTime;
    private Handler mHandler;
    // Answers of a request that is no longer current are dropped.
    private int mRequest;
    /**
     * Counts every zap since the wrapper was made; onStop does not reset it.
     */
    private int mZapCount;
    // Shows the loaded interstitial; null while none is loaded.
    private Runnable mShow;
    /**
     * Key of the network whose ad mShow shows; used only for the analytics label.
     */
    private String mLoadedNetwork;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            // Cancelling first keeps a direct run and a posted one from both starting a walk.
            mHandler.removeCallbacks(mRefresh);
            // The previous mShow stays usable until this walk fills, since only answered replaces
            // it.
            request(++mRequest, 0);
        }
    };

    public void onCreate() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void onStart(Activity activity, String[] priorities, int refreshMs) {
        mActivity = activity;
        mPriorities = priorities;
        mRefreshTime = refreshMs;
        // The first load starts at once.
        mRefresh.run();
    }

    public void onStop() {
        mRequest++;
        // Dropping the show action means a zap after stop shows nothing, even if an ad had loaded.
        mShow = null;
        mHandler.removeCallbacks(mRefresh);
    }

    public void onDestroy() {
        onStop();
        mActivity = null;
    }

    public void forceShowInterstitial() {
        mZapCount++;
        // Example: with getShowInterstitialEvery() = 3, zaps 1 and 2 return and zap 3 shows if an
        // ad is ready; 0 or less counts as 1, so every zap shows. A zap that hits the count while
        // nothing is loaded is still used up.
        if (mZapCount % Math.max(1, VersionManager.getInstance().getShowInterstitialEvery()) != 0 || mShow == null) {
            return;
        }
        mShow.run();
        // The action is cleared after running, so one loaded ad is shown at most once.
        mShow = null;
        AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_VIEW_AD, Analytics.VIEW_ADS_INTERSTITIAL,
                BannerWrapper.networkLabel(mLoadedNetwork), 0);
        // Loads the next ad at once, replacing the pending timed refresh.
        mRefresh.run();
    }

    private void request(final int request, final int index) {
        if (index >= mPriorities.length) {
            // No network filled: the no-fill is reported once and the whole order is tried again
            // after mRefreshTime.
            AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_VIEW_AD, Analytics.EVENT_NO_FILL, Analytics.VIEW_ADS_INTERSTITIAL, 0);
            mHandler.postDelayed(mRefresh, mRefreshTime);
            return;
        }
        String network = mPriorities[index];
        switch (network) {
            case AdManager.NETWORK_ADMOB_PREMIUM:
            case AdManager.NETWORK_ADMOB:
                final com.google.android.gms.ads.InterstitialAd adMob = new com.google.android.gms.ads.InterstitialAd(mActivity);
                // NETWORK_ADMOB takes ad_admob_2_interstitial and the premium key takes
                // ad_admob_interstitial, the same split as for banners.
                adMob.setAdUnitId(mActivity.getString(AdManager.NETWORK_ADMOB.equals(network)
                        ? R.string.ad_admob_2_interstitial : R.string.ad_admob_interstitial));
                adMob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Only a closure over the loaded object is kept, so showing it later needs
                        // no state beyond mShow.
                        answered(request, index, new Runnable() {
                            @Override
                            public void run() {
                                adMob.show();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        answered(request, index, null);
                    }
                });
                adMob.loadAd(new AdRequest.Builder().build());
                break;
            case AdManager.NETWORK_AMAZON:
                AdRegistration.setAppKey(mActivity.getString(R.string.ad_amazon_app_key));
                final com.amazon.device.ads.InterstitialAd amazon = new com.amazon.device.ads.InterstitialAd(mActivity);
                amazon.setListener(new com.amazon.device.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        answered(request, index, new Runnable() {
                            @Override
                            public void run() {
                                amazon.showAd();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(String error) {
                        answered(request, index, null);
                    }
                });
                amazon.loadAd();
                break;
            case AdManager.NETWORK_FACEBOOK:
                final InterstitialAd facebook = new InterstitialAd(mActivity, mActivity.getString(R.string.ad_facebook_interstitial));
                facebook.setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        answered(request, index, new Runnable() {
                            @Override
                            public void run() {
                                facebook.show();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        answered(request, index, null);
                    }
                });
                facebook.loadAd();
                break;
            case AdManager.NETWORK_MOPUB:
                MoPubInterstitial moPub = new MoPubInterstitial(mActivity, mActivity.getString(R.string.ad_mopub_interstitial));
                moPub.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
                        answered(request, index, new Runnable() {
                            @Override
                            public void run() {
                                // The closure shows the interstitial object handed to the
                                // callback.
                                interstitial.show();
                            }
                        });
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, String errorCode) {
                        answered(request, index, null);
                    }
                });
                moPub.load();
                break;
            default:
                // A network this build has no interstitial SDK for: the next one is asked.
                request(request, index + 1);
        }
    }

    /** A network's answer: how to show its loaded interstitial, or null for no fill. */
    private void answered(int request, int index, Runnable show) {
        // Stale answers are dropped before any state changes, so an old walk can neither replace
        // mShow nor advance.
        if (request != mRequest) {
            return;
        }
        if (show == null) {
            request(request, index + 1);
            return;
        }
        // A newer fill replaces the earlier action, and the earlier ad is then never shown.
        mShow = show;
        mLoadedNetwork = mPriorities[index];
        // Unless a zap shows it first, the loaded ad is replaced by a fresh load after
        // mRefreshTime.
        mHandler.postDelayed(mRefresh, mRefreshTime);
    }
}
