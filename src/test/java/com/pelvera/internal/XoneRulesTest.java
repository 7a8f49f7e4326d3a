package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.pelvera.XoneManager;
import com.pelvera.internal.utilities.Json;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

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
}
