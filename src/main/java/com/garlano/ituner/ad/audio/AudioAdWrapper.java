/*
 * Runs an audio pre-roll through a chain of ad requests. playPreroll checks the listening-time and
 * spacing gates kept in preferences, ends any running ad, and lets request walk mPriorities from
 * index 0. Each network's callback either starts the ad, with started stamping the last-ad time,
 * or moves the walk to the next index. A loaded BravoTra banner also becomes mCompanion until
 * ended tears it down. Every callback compares its captured number with mRequest, so bumping
 * mRequest in onCreate, onDestroy or a new playPreroll makes the answers of older walks be
 * ignored; onStart must supply the activity, priorities and container before playPreroll.
 */
package com.garlano.ituner.ad.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.sdk.Banner;
import com.bravotra.sdk.BannerListener;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.Analytics;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.tritondigital.ads.AdLoader;

import org.json.JSONArray;

/**
 * Plays an audio pre-roll when a radio starts: the audio networks are asked in priority order.
 * A BravoTra ad comes as a banner creative that plays the audio and is shown as the companion
 * banner in the audio container. An ad is only asked for once the session's listening time reached
 * VersionManager.getMinimumListenTime() and the last ad is at least
 * VersionManager.getMinimumTimeBetweenAudioAds() seconds old. onDestroy ends the running ad only:
 * the wrapper plays again on the next playPreroll.
 */
public class AudioAdWrapper {

    /**
     * Set by onStart; while it is null, playPreroll returns without asking any network.
     */
    private Activity mActivity;
    /**
     * Network keys in the order they are tried; keys other than the BravoTra and Triton audio keys
     * are skipped.
     */
    private String[] mPriorities;
    /**
     * Where a loaded BravoTra banner is added; may be null, in which case the ad still starts but
     * no companion banner is shown or reported.
     */
    private ViewGroup mContainer;
    /**
     * The BravoTra banner currently loaded; non-null from its load until ended, and the check that
     * keeps ended from running twice for one ad.
     */
    private Banner mCompanion;
    // Answers of a request that is no longer current are dropped.
    private int mRequest;

    public void onCreate() {
        // Answers still due to an earlier activity's request are dropped.
        mRequest++;
    }

    /**
     * Only stores the references; nothing is requested until playPreroll.
     */
    public void onStart(Activity activity, String[] priorities, ViewGroup audioContainer) {
        mActivity = activity;
        mPriorities = priorities;
        mContainer = audioContainer;
    }

    /**
     * Stopping is handled like destroying: the running banner ends and pending answers are
     * dropped, but the activity and priorities stay for the next playPreroll.
     */
    public void onStop() {
        onDestroy();
    }

    public void onDestroy() {
        // Invalidates the current walk first, so no late load or error callback of it can start an
        // ad or advance to the next network.
        mRequest++;
        // Only a loaded BravoTra banner is torn down here, and it is reported as stopped before
        // completing.
        if (mCompanion != null) {
            ended(Analytics.AUDIO_ADS_STOPPED_BEFORE_COMPLETING);
        }
    }

    public void playPreroll() {
        VersionManager versionManager = VersionManager.getInstance();
        long now = Utils.getCurrentTimeInSeconds();
        long lastAd = Preferences.getLongSetting(R.string.pref_key_other_last_audio_ad_time, 0);
        long played = Preferences.getLongSetting(R.string.pref_key_other_session_played_time, 0);
        // Example: with a minimum listen time of 600 and a spacing of 300 seconds, played = 450
        // returns; played = 700 with the last ad 200 s ago also returns; played = 700 with the
        // last ad 400 s ago goes on. A lastAd of 0, never stored, passes the spacing check.
        if (mActivity == null || played < versionManager.getMinimumListenTime()
                || now - lastAd < versionManager.getMinimumTimeBetweenAudioAds()) {
            return;
        }
        // Ends any ad still running and bumps mRequest, so the walk below starts with a number
        // that older callbacks can no longer match.
        onDestroy();
        request(mRequest, 0);
    }

    private static String label(String network) {
        // Any key other than BravoTra gets the Triton label; request only calls this with those
        // two keys.
        return AdManager.NETWORK_AUDIO_BRAVOTRA.equals(network) ? Analytics.AUDIO_ADS_NETWORK_BRAVOTRA : Analytics.AUDIO_ADS_NETWORK_TRITON;
    }

    private void request(final int request, final int index) {
        // Every network was tried or skipped without a start: one no-fill event is reported and
        // nothing is retried until the next playPreroll.
        if (index >= mPriorities.length) {
            AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_AUDIO_ADS, Analytics.AUDIO_ADS_NO_FILL, "", 0);
            return;
        }
        final String network = mPriorities[index];
        if (!AdManager.NETWORK_AUDIO_BRAVOTRA.equals(network) && !AdManager.NETWORK_AUDIO_TRITON.equals(network)) {
            // Unknown keys are skipped without a request event; for example, priorities {x, Triton
            // key} asks Triton first.
            request(request, index + 1);
            return;
        }
        // Reported once for each network actually asked, before its load starts.
        AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_AUDIO_ADS, Analytics.AUDIO_ADS_REQUESTED, label(network), 0);
        if (AdManager.NETWORK_AUDIO_BRAVOTRA.equals(network)) {
            // A 320x50 banner carries the audio creative; the listener captures request and index
            // so each answer knows its walk and its place in the order.
            final Banner banner = new Banner(mActivity, 320, 50);
            banner.setInventoryHash(mActivity.getString(R.string.ad_bravotra_audio_inventory));
            banner.setListener(new BannerListener() {
                @Override
                public void onBannerLoaded(View view) {
                    // A stale load is ignored: the banner is neither stored nor added to the
                    // container.
                    if (request == mRequest) {
                        mCompanion = banner;
                        if (mContainer != null) {
                            mContainer.addView(banner);
                            AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_AUDIO_ADS, Analytics.AUDIO_ADS_COMPANION_BANNER_PRESENTED, label(network), 0);
                        }
                        // started runs even without a container, so the spacing clock restarts
                        // whenever the ad plays.
                        started(network);
                    }
                }

                @Override
                public void onBannerError(View view, Exception e) {
                    // Only the current walk moves on, and the next network is asked from inside
                    // this callback.
                    if (request == mRequest) {
                        request(request, index + 1);
                    }
                }

                @Override
                public boolean onCustomEvent(JSONArray customEvents) {
                    return false;
                }

                @Override
                public void onBannerClicked(View view) {
                }

                @Override
                public void onBannerClosed(View view) {
                    // The mCompanion check keeps a close or finish that arrives after the ad has
                    // already ended from tearing it down a second time.
                    if (request == mRequest && mCompanion != null) {
                        ended(Analytics.AUDIO_ADS_STOPPED_BEFORE_COMPLETING);
                    }
                }

                @Override
                public void onBannerFinished(View view) {
                    if (request == mRequest && mCompanion != null) {
                        ended(Analytics.AUDIO_ADS_COMPLETED_AD);
                    }
                }
            });
            banner.load();
        } else {
            // Triton answers only with load or error; nothing is stored in mCompanion, so
            // onDestroy and ended never act on a Triton ad.
            AdLoader loader = new AdLoader();
            loader.setListener(new AdLoader.AdLoaderListener() {
                @Override
                public void onAdLoaded(AdLoader adLoader, Bundle ad) {
                    if (request == mRequest) {
                        started(network);
                    }
                }

                @Override
                public void onAdLoadingError(AdLoader adLoader, int errorCode) {
                    if (request == mRequest) {
                        request(request, index + 1);
                    }
                }
            });
            loader.load(mActivity.getString(R.string.ad_triton_station));
        }
    }

    private void started(String network) {
        // Stamps the start time that the next playPreroll compares against the minimum spacing.
        Preferences.setLongSetting(R.string.pref_key_other_last_audio_ad_time, Utils.getCurrentTimeInSeconds());
        AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_AUDIO_ADS, Analytics.AUDIO_ADS_STARTED_LISTENING, label(network), 0);
    }

    private void ended(String action) {
        // mCompanion is cleared before the banner is destroyed, so a close or finish callback
        // fired during teardown finds null and returns.
        Banner companion = mCompanion;
        mCompanion = null;
        companion.onDestroy();
        // The banner has a parent only if a container was present when it loaded.
        if (companion.getParent() != null) {
            ((ViewGroup) companion.getParent()).removeView(companion);
        }
        // Always reported under the BravoTra label, since only BravoTra banners are ever stored in
        // mCompanion.
        AnalyticsManager.getInstance().reportEvent(Analytics.EVENT_AUDIO_ADS, action, Analytics.AUDIO_ADS_NETWORK_BRAVOTRA, 0);
    }
}
