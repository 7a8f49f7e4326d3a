/*
 * Drives AdMobInterstitialActivity under Robolectric against the local test server and checks what
 * it does with the ad it loads. One test starts the activity with inventory and coordinate extras
 * and listens on the local broadcast the activity sends its events on. It then follows the ad
 * through loading, a pause and resume, a click reported by the page's script bridge, and a close
 * from the ad's second child view. The other test only checks the orientation the activity asks
 * for when it opens in landscape. Events collect in mMessages and are polled with await, which
 * keeps the main looper turning while background work finishes.
 */
package com.bravotra.sdk.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravotra.sdk.Banner;
import com.bravotra.sdk.JSBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.BravoTraAdHandler;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMobInterstitialActivityTest {
    /**
     * Event messages from the broadcast receiver, in arrival order; JUnit makes a new test
     * instance per test, so each test starts with an empty list.
     */
    private final List<String> mMessages = new ArrayList<>();

    @Test
    public void showsTheBannerAndBroadcastsItsEvents() throws Exception {
        LocalServer.start();
        // Registered before the activity is built, so no event sent during or after setup is
        // missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mMessages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(AdMobInterstitialActivity.BRAVOTRA_INTERSTITIAL_EVENT));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdMobInterstitialActivity.class)
                .putExtra("invh", "int-radio-01").putExtra("lon", 2.35).putExtra("lat", 48.85);
        // setup() runs create, start, resume and visible, so the activity is fully shown before
        // the test waits for "loaded".
        ActivityController<AdMobInterstitialActivity> controller = Robolectric.buildActivity(AdMobInterstitialActivity.class, intent).setup();
        await(() -> mMessages.contains("loaded"));
        // the coordinates reach the request each under its own name
        assertTrue(BravoTraAdHandler.requests().stream().anyMatch(r -> r.contains("s=int-radio-01")
                && r.contains("longitude=2.35") && r.contains("latitude=48.85")));

        // The test relies on this layout order: the banner is the first child of the content
        // frame, and the web view is the banner's first child.
        Banner ad = (Banner) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) ad.getChildAt(0);
        // The pause and resume must reach the web view, which the shadow records as an onResume
        // call.
        controller.pause().resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        ((JSBridge) shadowOf(webView).getJavascriptInterface("bravotra")).send("{\"event\":\"click\"}");
        await(() -> mMessages.contains("clicked"));
        // A click on the banner's second child is expected to emit "closed" and finish the
        // activity.
        ad.getChildAt(1).performClick();
        await(() -> mMessages.contains("closed"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void keepsTheLandscapeItOpensIn() throws Exception {
        LocalServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdMobInterstitialActivity.class).putExtra("invh", "int-radio-01");
        AdMobInterstitialActivity activity = Robolectric.buildActivity(AdMobInterstitialActivity.class, intent).setup().get();
        // The land qualifier makes the screen landscape when the activity opens, and the activity
        // is expected to request landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    /**
     * Polls the condition every 10 ms for at most 10 seconds of wall time, idling the main looper
     * each round so posted callbacks run. It asserts once more at the end, so a timeout fails with
     * "timed out" instead of returning silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
