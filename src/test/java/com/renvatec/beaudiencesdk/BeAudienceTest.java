package com.renvatec.beaudiencesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.renvatec.beaudiencesdk.api.Environment;
import com.renvatec.beaudiencesdk.model.Collector;
import com.renvatec.beaudiencesdk.model.PersistenceManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.BeAudienceHandler;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeAudienceTest {
    private static final String APP_ID = "YOUR_BEAUDIENCE_APP_ID";
    private Application mContext;
    private Intent mCollectorIntent;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        BeAudienceHandler.clear();
        mContext = RuntimeEnvironment.getApplication();
        BeAudience.initialize(mContext, APP_ID, Environment.PRODUCTION);
        // the server's configuration for this app: 3 collections / 3 app opens before a ping
        await(() -> BeAudienceImpl.getBeAudienceConfiguration(mContext).getAnao() == 3);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        mCollectorIntent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void initializeSchedulesTheCollectorWhichSendsACollection() throws Exception {
        assertEquals(Collector.class.getName(), mCollectorIntent.getComponent().getClassName());
        assertEquals(Collector.ALARM_TRACK_REQUEST_CODE, mCollectorIntent.getIntExtra(Collector.REQUEST_CODE_KEY, 0));

        assertEquals(Service.START_STICKY, startCollector());
        await(() -> BeAudienceHandler.received("collect").size() == 1);
        JsonObject collection = BeAudienceHandler.received("collect").get(0);
        assertEquals(APP_ID, collection.get("appId").getAsString());
        assertEquals(36, collection.get("gaid").getAsString().length());
    }

    @Test
    public void coveragePingAfterTheConfiguredNumberOfCollections() throws Exception {
        for (int i = 0; i < 3; i++) startCollector();
        assertEquals(3, PersistenceManager.getCoverageCounter(mContext));
        startCollector();
        await(() -> BeAudienceHandler.received("coverage").size() == 1);
        assertEquals(false, BeAudienceHandler.received("coverage").get(0).get("optout").getAsBoolean());
        await(() -> PersistenceManager.getCoverageCounter(mContext) == 0);
    }

    @Test
    public void appOpensCountedAndPingedAfterTheConfiguredNumber() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 1; i <= 3; i++) {
            BeAudience.onCreate(activity, false, null);
            final int opens = i;
            await(() -> PersistenceManager.getAppOpenCounter(mContext) == opens);
        }
        assertTrue(BeAudienceHandler.received("coverage").isEmpty());
        BeAudience.onCreate(activity, false, null);
        await(() -> BeAudienceHandler.received("coverage").size() == 1);
        JsonObject ping = BeAudienceHandler.received("coverage").get(0);
        assertTrue(ping.get("optout").getAsBoolean() && ping.get("gaidOptout").getAsBoolean());
        assertEquals(APP_ID, ping.get("appId").getAsString());
        await(() -> PersistenceManager.getAppOpenCounter(mContext) == 0);
    }

    @Test
    public void optedOutDeviceCollectsNothing() throws Exception {
        BeAudience.onCreate(Robolectric.buildActivity(Activity.class).setup().get(), true, null);
        assertEquals(Service.START_NOT_STICKY, startCollector());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(BeAudienceHandler.received("collect").isEmpty());
    }

    private int startCollector() {
        Collector collector = Robolectric.buildService(Collector.class, mCollectorIntent).create().get();
        return collector.onStartCommand(mCollectorIntent, 0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
