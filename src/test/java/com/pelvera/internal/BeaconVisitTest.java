/*
 * Runs the SDK's visit flow against the local server. A beacon advertisement makes a venue current
 * and shows a tip, the tip opens a listing page, silence ends the visit, and the events reach the
 * server. Two more tests check how the tip lays out over a list and in a narrow group, and how the
 * listing's web client handles links. XoneHost prepares the device and service before init, and
 * tearDown destroys that service after each test that made one. advertise and names are also used
 * by DeviceStateTest.
 */
package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvera.XoneManager;
import com.pelvera.XoneTipStyle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import localserver.BeaconServiceHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconVisitTest {
    /** An iBeacon advertisement of the SDK's proximity UUID, major 1, minor 2 (the shop of the server's data). */
    static final byte[] SHOP_BEACON = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            (byte) 0xD0, (byte) 0x8C, 0x7E, (byte) 0xE8, 0x03, 0x40, 0x4F, (byte) 0xF1, (byte) 0x86, (byte) 0xF4,
            0x0A, 0x33, (byte) 0xFE, (byte) 0xEB, (byte) 0xB7, 0x6C, 0x00, 0x01, 0x00, 0x02, (byte) 0xC5};

    /**
     * Stays null in tests that never start the service, and tearDown skips it then.
     */
    private XoneHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.destroy();
        }
    }

    /**
     * Hands the packet to every scan callback currently registered, as a match from a fixed device
     * address with RSSI -60 stamped now. With no scan running nothing receives it, which is why
     * the visit test first waits for a callback to exist.
     */
    static void advertise(byte[] packet) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                    adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), ScanRecord.parseFromBytes(packet), -60,
                    SystemClock.elapsedRealtimeNanos()));
        }
    }

    @Test
    public void beaconShowsTipThatOpensListingAndSilenceHidesIt() throws Exception {
        // A one-second exit threshold and a one-second event buffer let the visit end and the
        // events flush within the waits below.
        mHost = new XoneHost(",\"beaconExitThresholdSeconds\":1,\"eventSendBufferSeconds\":1");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        XoneManager.init(screen.get(), "TEST_APP_KEY");
        // Auto tips are enabled on this screen before the service is started, so the venue's tip
        // is added to its views.
        XoneManager.enableAutoTips(screen.get(), XoneTipStyle.newBuilder().setLocationNameColor(0xff336699).build());
        // True only if init sent a start intent for the service.
        assertTrue(mHost.deliverStart());
        XoneHost.await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().isEmpty(), 15000);

        advertise(SHOP_BEACON);
        XoneHost.await(() -> XoneManager.getCurrentContext() != null, 15000);
        assertEquals("Corner Record Shop", XoneManager.getCurrentContext().getLocationName());
        // The tip is found through the activity's own view tree.
        View tip = screen.get().findViewById(com.pelvera.R.id.relativeLayoutViewGroup);
        assertNotNull(tip);
        assertEquals("Corner Record Shop",
                ((TextView) tip.findViewById(com.pelvera.R.id.locationNameTextView)).getText().toString());

        // The venue's live update brings its content options (a 12 px listing margin).
        XoneHost.await(() -> ((LocationContextImpl) XoneManager.getCurrentContext()).getContentOptions() != null
                && "12".equals(((LocationContextImpl) XoneManager.getCurrentContext()).getContentOptions().get("ListingMargin")), 8000);

        // The click starts ListingActivity; idling runs any work the click posted before the
        // started intent is read.
        tip.performClick();
        XoneHost.idle();
        Intent listing = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        // The listing is built from the recorded intent, because the intent is only recorded, not
        // launched.
        ActivityController<ListingActivity> page = Robolectric.buildActivity(ListingActivity.class, listing).setup();
        LinearLayout container = page.get().findViewById(com.pelvera.R.id.webViewContainer);
        WebView webView = (WebView) container.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h1>Corner Record Shop</h1>"));
        // The 12 px left margin is the ListingMargin content option waited for above.
        assertEquals(12, ((LinearLayout.LayoutParams) webView.getLayoutParams()).leftMargin);
        // The page's "Call the shop" link.
        ((com.pelvera.internal.js.ListingJavascriptInterface) shadowOf(webView).getJavascriptInterface("android"))
                .callSdk("phoneCall", "{\"number\":\"+1 212 555 0142\"}", "undefined");
        // The page's phoneCall request must start an activity on a tel: URI with the number
        // unchanged.
        assertEquals("tel:+1 212 555 0142", shadowOf(page.get()).getNextStartedActivity().getData().toString());
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());

        // No further advertisements arrive, so after the one-second threshold the context clears,
        // the tip leaves the screen and the exit event is sent.
        XoneHost.await(() -> XoneManager.getCurrentContext() == null, 10000);
        XoneHost.await(() -> screen.get().findViewById(com.pelvera.R.id.relativeLayoutViewGroup) == null, 3000);
        XoneHost.await(() -> names(BeaconServiceHandler.events()).contains("exitedBeaconRegion"), 8000);
        // The log is read once, after the exit event is in, and the earlier visit events are
        // checked against that same list.
        List<String> names = names(BeaconServiceHandler.events());
        assertTrue(names.toString(), names.contains("enteredBeaconRegion"));
        assertTrue(names.toString(), names.contains("stockTipShown"));
        assertTrue(names.toString(), names.contains("listingShown"));
    }

    @Test
    public void tipShowsOverAListAndInAGroupTooNarrowForItsName() {
        // A 60 px wide frame and a full-width list, 200 px tall, are stacked so each can serve as
        // the tip's parent.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(screen);
        root.setOrientation(LinearLayout.VERTICAL);
        android.widget.FrameLayout narrow = new android.widget.FrameLayout(screen);
        root.addView(narrow, new LinearLayout.LayoutParams(60, 100));
        android.widget.ListView list = new android.widget.ListView(screen);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        screen.setContentView(root);
        // Idling lets the content view attach and lay out before the tips are shown.
        XoneHost.idle();
        // The venue is built directly, so this test needs neither the server nor the service.
        LocationContextImpl venue = new LocationContextImpl("venue-1", 101, null, "Corner Record Shop",
                "http://host/listing", "http://host/update", null);

        // Even with the list as its anchor, the tip must still end up in the screen's hierarchy.
        new com.pelvera.XoneTip(screen, venue, list).show(false);
        assertNotNull(screen.findViewById(com.pelvera.R.id.relativeLayoutViewGroup));
        // Not even the bare ellipsis fits beside the close button.
        new com.pelvera.XoneTip(screen, venue, narrow).show(false);
        assertEquals("...", ((TextView) narrow.findViewById(com.pelvera.R.id.locationNameTextView)).getText().toString());
    }

    @Test
    public void listingLinkToAHostOffTheWhitelistOpensOutsideTheListing() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the local server's base URL is on the whitelist.
        ListingWebViewClient client = new ListingWebViewClient(new String[] {localserver.LocalServer.BASE_URL});
        client.setActivity(screen);
        WebView webView = new WebView(screen);
        // false lets the WebView load a whitelisted page itself. true means the client took the
        // link and started an outside activity on that exact URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, localserver.LocalServer.BASE_URL + "/smartstore/content/listing/venue-2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://offers.example/coupon"));
        assertEquals("http://offers.example/coupon", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * Collects each event's eventString in log order. An event without that member makes
     * getAsString fail on the null it gets back.
     */
    static List<String> names(List<JsonObject> events) {
        List<String> names = new java.util.ArrayList<>();
        for (JsonObject event : events) {
            names.add(event.get("eventString").getAsString());
        }
        return names;
    }
}
