/*
 * Drives Interstitial end to end in Robolectric against the local server. Each listener callback
 * appends a tag to mEvents, so tests wait for tags with Await.until and finally assert their exact
 * order. A fresh activity and interstitial are built before each test. The tests cover the full
 * load, show, click and close cycle, falling back through custom events, and failure for an
 * unknown inventory.
 */
package com.bravotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravotra.sdk.customevents.SecondPartnerInterstitial;

import java.util.ArrayList;
import java.util.List;

import localserver.BravoTraAdHandler;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterstitialTest {
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    private Interstitial mInterstitial;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mInterstitial = new Interstitial(mActivity);
        mInterstitial.setListener(new InterstitialListener() {
            public void onInterstitialLoaded(Interstitial i) { mEvents.add("loaded"); }
            public void onInterstitialFailed(Interstitial i, Exception e) { mEvents.add("failed"); }
            public void onInterstitialFinished() { mEvents.add("finished"); }
            public void onInterstitialClosed(Interstitial i) { mEvents.add("closed"); }
            public void onInterstitialClicked(Interstitial i) { mEvents.add("clicked"); }
            public void onInterstitialShown(Interstitial i) { mEvents.add("shown"); }
        });
    }

    @Test
    public void loadsShowsIsClickedAndClosed() throws Exception {
        mInterstitial.setInventoryHash("int-radio-01");
        mInterstitial.load();
        Await.until(() -> mEvents.contains("loaded"));
        Banner ad = mInterstitial.getAd();
        // The ad's first child is expected to be the WebView whose loaded HTML carries the
        // creative's text.
        WebView webView = (WebView) ad.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Radio Jazz Club"));

        mInterstitial.show();
        Await.until(() -> mEvents.contains("shown"));
        ViewGroup root = mActivity.findViewById(android.R.id.content);
        // Showing must attach the ad view directly to the activity's content root.
        assertEquals(root, ad.getParent());

        ((JSBridge) shadowOf(webView).getJavascriptInterface("bravotra")).send("{\"event\":\"click\"}");
        // The click just sent through the bravotra JavaScript interface must reach the listener as
        // onInterstitialClicked.
        Await.until(() -> mEvents.contains("clicked"));
        // The second child is clicked as the close control, and closing must detach the ad from
        // its parent.
        ad.getChildAt(1).performClick();
        Await.until(() -> mEvents.contains("closed"));
        assertNull(ad.getParent());
        // Exact list equality also proves that no callback fired twice and none came out of order.
        assertEquals(List.of("loaded", "shown", "clicked", "closed"), mEvents);
    }

    @Test
    public void customEventsAreTriedInTurn() throws Exception {
        mInterstitial.setInventoryHash("int-fallback-01");
        mInterstitial.load();
        Await.until(() -> mEvents.contains("loaded"));
        // The parameter seen by the second partner class shows that the chain reached it and
        // passed it its own placement.
        assertEquals("placement-2", SecondPartnerInterstitial.sParameter);
        // A request carrying net=SecondPartner must also reach the server.
        Await.until(() -> BravoTraAdHandler.requests().stream().anyMatch(r -> r.contains("net=SecondPartner")));

        mInterstitial.show();
        Await.until(() -> mEvents.contains("shown"));
    }

    @Test
    public void unknownInventoryFails() throws Exception {
        mInterstitial.setInventoryHash("no-such-inventory");
        mInterstitial.load();
        // An unknown inventory hash must end in the failed callback.
        Await.until(() -> mEvents.contains("failed"));
    }
}
