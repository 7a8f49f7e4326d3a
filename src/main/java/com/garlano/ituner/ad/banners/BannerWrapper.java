/*
 * Fills a banner container by walking mPriorities. request builds the SDK view for the network at
 * index and starts its load, and every SDK callback goes to answered, which either shows the view
 * or asks the next index. When the list runs out, showInHouseBanner shows an image, or reports no
 * fill if none is available. Every outcome that ends a walk posts mRefresh on the main-thread
 * handler, which starts a new walk with a bumped mRequest, so only one walk is live at a time.
 * onCreate must come before onStart because the handler is made there; onStop cancels the cycle
 * and empties the container.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.facebook.ads.AdView;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.Analytics;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mopub.mobileads.MoPubView;
import com.smaato.soma.BannerView;
import com.squareup.picasso.Picasso;
import com.tappx.TAPPXAdBanner;

import java.util.Locale;

/**
 * Shows one banner in the container: the networks are asked in priority order and the first that
 * fills is shown. When none fills, an in-house banner from the ad settings takes the place. The
 * whole order is asked again every AdManager.mBannerRefreshTime ms while started.
 */
public class BannerWrapper {

    /**
     * Context for every SDK view and for the in-house image; cleared by onDestroy.
     */
    private Activity mActivity;
    private ViewGroup mContainer;
    private String[] mPriorities;
    /**
     * Main-looper handler for the refresh timer; created in onCreate, so onStart and onStop need
     * onCreate to have run.
     */
    private Handler mHandler;
    // Answers of a request that is no longer current (stopped, or refreshed) are dropped.
    private int mRequest;

    /**
     * A new walk: bumping mRequest first makes every callback of the previous walk stale before
     * index 0 is asked.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies keeps a direct run, as from onStart, and a posted one from
            // both starting a walk.
            mHandler.removeCallbacks(mRefresh);
            request(++mRequest, 0);
        }
    };

    /** The network label the analytics use for an AdManager network key ("admob_2" is "ADMOB"). */
    public static String networkLabel(String network) {
        // Keys starting with the premium AdMob key share one label; other keys are upper-cased
        // with Locale.US so the label does not change with the device's language.
        // InterstitialWrapper uses the same labels.
        return network.startsWith(AdManager.NETWORK_ADMOB_PREMIUM) ? Analytics.VIEW_ADS_NETWORK_ADMOB : network.toUpperCase(Locale.US);
    }

    public void onCreate() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void onStart(Activity activity, ViewGroup container, String[] priorities) {
        mActivity = activity;
        mContainer = container;
        mPriorities = priorities;
        // Starts the first walk at once instead of after a refresh period.
        mRefresh.run();
    }

    public void onStop() {
        // Bumping mRequest turns loads still in flight into stale answers, so nothing is added to
        // the container after stop.
        mRequest++;
        mHandler.removeCallbacks(mRefresh);
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
    }

    public void onDestroy() {
        // onStop runs first, so the timer is cancelled and the container emptied while the
        // container is still referenced.
        onStop();
        mActivity = null;
        mContainer = null;
    }

    private void request(final int request, final int index) {
        // Reached when every network failed or was skipped.
        if (index >= mPriorities.length) {
            showInHouseBanner();
            return;
        }
        final String network = mPriorities[index];
        switch (network) {
            // Both AdMob keys and Tappx use the Google AdView; Tappx configures and loads it
            // through its own call instead of loadAd.
            case AdManager.NETWORK_ADMOB_PREMIUM:
            case AdManager.NETWORK_ADMOB:
            case AdManager.NETWORK_TAPPX:
                final com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(mActivity);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        answered(request, index, adView);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        answered(request, index, null);
                    }
                });
                if (AdManager.NETWORK_TAPPX.equals(network)) {
                    TAPPXAdBanner.ConfigureAndShow(mActivity, adView, mActivity.getString(R.string.ad_tappx_key));
                } else {
                    // NETWORK_ADMOB takes ad_admob_2_banner, and the premium key takes
                    // ad_admob_banner.
                    adView.setAdUnitId(mActivity.getString(AdManager.NETWORK_ADMOB.equals(network)
                            ? R.string.ad_admob_2_banner : R.string.ad_admob_banner));
                    adView.loadAd(new AdRequest.Builder().build());
                }
                break;
            case AdManager.NETWORK_AMAZON:
                // The app key is set again on every Amazon request, before the layout is created.
                AdRegistration.setAppKey(mActivity.getString(R.string.ad_amazon_app_key));
                final AdLayout adLayout = new AdLayout(mActivity);
                adLayout.setListener(new com.amazon.device.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        answered(request, index, adLayout);
                    }

                    @Override
                    public void onAdFailedToLoad(String error) {
                        answered(request, index, null);
                    }
                });
                adLayout.loadAd();
                break;
            case AdManager.NETWORK_FACEBOOK:
                final AdView facebookView = new AdView(mActivity, mActivity.getString(R.string.ad_facebook_banner));
                facebookView.setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        answered(request, index, facebookView);
                    }

                    @Override
                    public void onError(String error) {
                        answered(request, index, null);
                    }
                });
                facebookView.loadAd();
                break;
            case AdManager.NETWORK_SMAATO:
                BannerView smaatoView = new BannerView(mActivity);
                smaatoView.setAdSpaceId(mActivity.getString(R.string.ad_smaato_adspace));
                smaatoView.addAdListener(new BannerView.AdListenerInterface() {
                    @Override
                    public void onReceiveAd(BannerView banner, boolean received) {
                        // Smaato reports fill and no fill through one callback; received chooses
                        // between showing the view and asking the next network.
                        answered(request, index, received ? banner : null);
                    }
                });
                smaatoView.asyncLoadNewBanner();
                break;
            case AdManager.NETWORK_MOPUB:
                MoPubView moPubView = new MoPubView(mActivity);
                moPubView.setAdUnitId(mActivity.getString(R.string.ad_mopub_banner));
                moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        answered(request, index, banner);
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, String errorCode) {
                        answered(request, index, null);
                    }
                });
                moPubView.loadAd();
                break;
            default:
                // A network this build has no SDK for: the next one is asked.
                request(request, index + 1);
        }
    }

    /** A network's answer: its filled banner, or null for no fill (the next network is asked). */
    private void answered(int request, int index, View banner) {
        // An answer of a stopped or refreshed walk is dropped without advancing, so a late failure
        // cannot start a second chain.
        if (request != mRequest) {
            return;
        }
        if (banner == null) {
            // Advancing from the callback keeps networks strictly sequential: network n+1 is asked
            // only after network n answered with no fill.
            request(request, index + 1);
        } else {
            // Example: with priorities [NETWORK_FACEBOOK, NETWORK_MOPUB] where Facebook fails,
            // index 0 answers null, index 1 loads, and the MoPub view is shown under networkLabel
            // of the key at index 1.
            show(banner, networkLabel(mPriorities[index]));
        }
    }

    private void showInHouseBanner() {
        final VersionManager.InHouseBanner banner = VersionManager.getInstance().getRandomInHouseBanner();
        // No in-house banner either: the no-fill is reported and the next walk is still scheduled,
        // while the container keeps whatever it showed before.
        if (banner == null) {
            AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_VIEW_AD, Analytics.EVENT_NO_FILL, Analytics.VIEW_ADS_BANNER, 0);
            mHandler.postDelayed(mRefresh, AdManager.getInstance().mBannerRefreshTime);
            return;
        }
        // The banner's size is its height in dp; its image is served under its code.
        ImageView image = new ImageView(mActivity);
        // Example: size 50 on a screen of density 2 gives a full-width image 100 pixels tall.
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (banner.size * mActivity.getResources().getDisplayMetrics().density)));
        // Picasso fills the image asynchronously; the view is shown right away, before the image
        // has arrived.
        Picasso.with(mActivity).load(mActivity.getString(R.string.ad_inhouse_banner_url, banner.code)).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_VIEW_AD, Analytics.EVENT_CUSTOM_BANNER_CLICK, banner.code, 0);
                // Every in-house banner opens the same getProUrl() address; only the reported code
                // differs between them.
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VersionManager.getInstance().getProUrl())));
            }
        });
        show(image, Analytics.VIEW_ADS_NETWORK_CUSTOM_BANNER);
    }

    private void show(View banner, String label) {
        // Replaces any banner shown before, so the container holds exactly one view.
        mContainer.removeAllViews();
        mContainer.addView(banner);
        AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_VIEW_AD, Analytics.VIEW_ADS_BANNER, label, 0);
        // The refresh period is counted from the moment a banner is shown, not from when it was
        // requested.
        mHandler.postDelayed(mRefresh, AdManager.getInstance().mBannerRefreshTime);
    }
}
