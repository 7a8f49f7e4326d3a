/*
 * Checks AdManager's banner, interstitial and preroll paths in a free build, judging each by the
 * views it adds and the lines it logs under the GoogleAnalytics tag. startAds builds an activity
 * holding the two containers AdManager is given by id, runs onCreate and onStart, and idles the
 * looper. tearDown calls onDestroy on the singleton after each test, so state from one test does
 * not reach the next.
 */
package com.garlano.ituner.ad;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private Activity mActivity;
    private FrameLayout mBanner;

    /**
     * The containers are made in code with the ids AdManager looks up, and they are in the content
     * view before onCreate receives those ids.
     */
    private void startAds() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(mActivity);
        mBanner = new FrameLayout(mActivity);
        mBanner.setId(R.id.banner_container);
        FrameLayout audio = new FrameLayout(mActivity);
        audio.setId(R.id.audio_banner_container);
        root.addView(mBanner);
        root.addView(audio);
        mActivity.setContentView(root);
        AdManager.getInstance().onCreate(mActivity, R.id.banner_container, R.id.audio_banner_container);
        AdManager.getInstance().onStart();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        AdManager.getInstance().onDestroy();
    }

    /**
     * Counts the GoogleAnalytics log lines whose message contains the text.
     */
    private long logged(String text) {
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void freeBuildShowsTheFirstNetworksBannerAndStopsItOnStop() {
        assertTrue(VersionManager.getInstance().isFree());
        startAds();
        // Exactly one child, the first network's banner view, and one BANNER event logged.
        assertEquals(1, mBanner.getChildCount());
        assertTrue(mBanner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(1, logged("&ea=BANNER"));
        AdManager.getInstance().onStop();
        assertEquals(0, mBanner.getChildCount());
    }

    @Test
    public void zappingShowsTheInterstitialOnEveryThirdZap() {
        startAds();
        // Two zaps log nothing and the third logs one interstitial event, so the interstitial is
        // shown on the third zap and not before.
        AdManager.getInstance().showInterstitialForZapping();
        AdManager.getInstance().showInterstitialForZapping();
        assertEquals(0, logged("&ea=INTERSTITIAL"));
        AdManager.getInstance().showInterstitialForZapping();
        assertEquals(1, logged("&ea=INTERSTITIAL"));
    }

    @Test
    public void prerollPlaysAgainAfterStopPreroll() {
        startAds();
        AdManager.getInstance().playPreroll();
        AdManager.getInstance().stopPreroll();
        AdManager.getInstance().playPreroll();
        shadowOf(Looper.getMainLooper()).idle();
        // Two requests logged with this network label show that a playPreroll after stopPreroll
        // sends a new request instead of being skipped.
        assertEquals(2, ShadowLog.getLogsForTag("GoogleAnalytics").stream()
                .filter(l -> l.msg.contains("&ea=REQUESTED") && l.msg.contains("&el=BRAVOTRA")).count());
    }
}
