package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Parcelable;
import android.util.Pair;

import com.pelvera.XoneManager;
import com.pelvera.internal.utilities.IntentHelper;
import com.pelvera.internal.utilities.Json;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.BeaconServiceHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XoneRulesTest {
    private XoneHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.destroy();
        }
    }

    @Test
    public void iBeaconPacketOfTheProximityUuidGivesBeaconAndOthersNone() {
        Pair<Beacon, BeaconTelemetry> parsed = new BlePacketParser(UUID.fromString("D08C7EE8-0340-4FF1-86F4-0A33FEEBB76C"))
                .parseBlePacket(BeaconVisitTest.SHOP_BEACON);
        assertEquals(new Beacon("d08c7ee8-0340-4ff1-86f4-0a33feebb76c", 1, 2), parsed.first);
        // The calibrated power byte 0xC5 is -59 dBm.
        assertEquals(Integer.valueOf(-59), parsed.second.transmissionPower);
        Pair<Beacon, BeaconTelemetry> other = new BlePacketParser(UUID.randomUUID()).parseBlePacket(BeaconVisitTest.SHOP_BEACON);
        assertTrue(other == null || other.first == null);
    }

    @Test
    public void cachedContextAndRadiusDateSurviveSerialisation() throws Exception {
        LocationContextImpl context = new LocationContextImpl("venue-1", 101, null, "Corner Record Shop",
                "http://host/listing", "http://host/update", null);
        LocationContextImpl back = Json.deserialize(LocationContextImpl.class, Json.serialize(context));
        assertEquals("Corner Record Shop", back.getLocationName());
        assertEquals(new Date(1234L), Json.deserialize(Date.class, Json.serialize(new Date(1234L))));
    }

    static class Priced {
        Map<String, Integer> counts;
        Number price;
        char grade;
        List<Map<String, Integer>> rows;
        Integer stock;
        Priced next;
    }

    @Test
    public void jsonFieldsKeepTheirDeclaredTypesAndNulls() throws Exception {
        Priced back = Json.deserialize(Priced.class, new JSONObject(
                "{\"counts\":{\"a\":2},\"price\":4.99,\"grade\":\"B\",\"rows\":[{\"n\":1}],\"stock\":null,\"next\":null}"));
        assertNull(back.stock);
        assertNull(back.next);
        Priced again = Json.deserialize(Priced.class, new JSONObject(Json.serialize(back).toString()));
        assertEquals(Integer.valueOf(2), again.counts.get("a"));
        assertEquals(4.99, again.price.doubleValue(), 0);
        assertEquals('B', again.grade);
        assertEquals(Integer.valueOf(1), again.rows.get(0).get("n"));
    }

    @Test
    public void chooserKeepsTheCallersActionForThePreferredHandler() {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW).setType("text/html");
        for (String packageName : Arrays.asList("com.example.first", "com.example.second", "com.example.preferred")) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = packageName;
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Viewer";
            Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
        }
        Intent chooser = IntentHelper.getChooserIntent(app, view, "Open with", null, "com.example.preferred");
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent preferred = (Intent) extra[0];
        assertEquals("com.example.preferred", preferred.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, preferred.getAction());
        assertEquals("text/html", preferred.getType());
    }

    @Test
    public void headerContentOptionsLoseTheirPrefix() {
        Map<String, String> options = WebContentLoader.parseContentOptions(
                Collections.singletonMap("Yext-ListingMargin", Arrays.asList("8")));
        assertEquals("8", options.get("ListingMargin"));
    }

    @Test
    public void raisedEventLimitSendsQueuedEventsAtOnce() throws Exception {
        mHost = new XoneHost(",\"eventSendBufferSeconds\":60");
        XoneManager.init(RuntimeEnvironment.getApplication(), "TEST_APP_KEY");
        assertTrue(mHost.deliverStart());
        XoneHost.await(XoneManager::isBluetoothScanning, 15000);
        XoneService.runOnServiceThread(() -> new TrackedEvent("limitProbe").record()).get();
        int limit = ConfigManager.getInstance().maxTrackedEventsToRecord;
        XoneService.runOnServiceThread(() -> {
            try {
                ConfigManager.getInstance().updateWithJSON(new JSONObject().put("maxTrackedEventsToRecord", limit + 10));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).get();
        XoneHost.await(() -> BeaconVisitTest.names(BeaconServiceHandler.events()).contains("limitProbe"), 5000);
    }

    @Test
    public void sendOnEmptyQueueDoesNotHoldBackLaterEvents() throws Exception {
        mHost = new XoneHost(",\"eventSendBufferSeconds\":1");
        XoneManager.init(RuntimeEnvironment.getApplication(), "TEST_APP_KEY");
        assertTrue(mHost.deliverStart());
        XoneHost.await(XoneManager::isBluetoothScanning, 15000);
        XoneService.runOnServiceThread(() -> {
            TrackedEventsManager.getInstance().fetchItemsToSend();
            TrackedEventsManager.getInstance().sendItems();
            new TrackedEvent("afterEmptySend").record();
        }).get();
        XoneHost.await(() -> BeaconVisitTest.names(BeaconServiceHandler.events()).contains("afterEmptySend"), 6000);
    }

    @Test
    public void configUpdatesFromTwoThreadsAtOnceBothHold() throws Exception {
        for (int round = 0; round < 200; round++) {
            String value = "round " + round;
            CyclicBarrier together = new CyclicBarrier(2);
            Thread other = new Thread(() -> setConfig(together, "twitterBrowserLinkFormatString", value));
            other.start();
            setConfig(together, "instagramBrowserLinkFormatString", value);
            other.join();
            assertEquals(value, ConfigManager.getInstance().twitterBrowserLinkFormatString);
            assertEquals(value, ConfigManager.getInstance().instagramBrowserLinkFormatString);
        }
    }

    private static void setConfig(CyclicBarrier together, String key, Object value) {
        try {
            if (together != null) {
                together.await();
            }
            ConfigManager.getInstance().setValues(Collections.singletonMap(key, value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void venueDiskCapacityChangedBelowLollipopTakesEffect() throws Exception {
        mHost = new XoneHost("");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            for (String id : Arrays.asList("venue-a", "venue-b", "venue-c")) {
                VenueCache.getInstance().update(new LocationContextImpl(id));
            }
            setConfig(null, "maxDiskVenues", 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(2, new File(mHost.mApp.getCacheDir(), "XoneVenues").list().length);
    }

    @Test
    public void turboUpdaterRestartedWhileARetryWaitsPollsInOneChain() throws Exception {
        mHost = new XoneHost("");
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        TurboUpdater updater = new TurboUpdater("http://127.0.0.1:" + server.getAddress().getPort() + "/update",
                (html, contentOptions, venueDescription) -> { });
        try {
            XoneService.runOnServiceThread(updater::start).get();
            // The failed request is retried 5 s later; the updater is stopped and started within that wait.
            Thread.sleep(2500);
            XoneService.runOnServiceThread(() -> {
                updater.stop();
                updater.start();
            }).get();
            Thread.sleep(3500);
            assertEquals(2, requests.get());
        } finally {
            XoneService.runOnServiceThread(updater::stop).get();
            server.stop(0);
        }
    }
}
