/*
 * Exercises JSONRetrieverImpl and HttpManager against a local server that is started before each
 * test. The listener completes one CompletableFuture with an [error, result] pair, so each test
 * waits on that future with a 10-second cap.
 */
package com.bravotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpCallsTest {
    private final CompletableFuture<Object[]> mResult = new CompletableFuture<>();
    /**
     * Only the first completion counts; CompletableFuture ignores later calls to complete.
     */
    private final JSONRetriever.Listener mListener = (error, result) -> mResult.complete(new Object[] {error, result});

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
    }

    @Test
    public void retrieveReadsAJsonObject() throws Exception {
        new JSONRetrieverImpl().retrieve(LocalServer.BASE_URL + "/bravotra/json/nat-radio-01", mListener);
        Object[] answer = mResult.get(10, TimeUnit.SECONDS);
        // Success means the error slot is null and the result holds the fixture's
        // native.textassets.cta value.
        assertNull(answer[0]);
        assertEquals("Install", ((JSONObject) answer[1]).getJSONObject("native").getJSONObject("textassets").getString("cta"));
    }

    @Test
    public void retrieveReportsAnHttpError() throws Exception {
        new JSONRetrieverImpl().retrieve(LocalServer.BASE_URL + "/bravotra/json/none", mListener);
        // A path the server does not serve must produce a non-null error.
        assertNotNull(mResult.get(10, TimeUnit.SECONDS)[0]);
    }

    @Test
    public void postSendsTheObject() throws Exception {
        new JSONRetrieverImpl().post(LocalServer.BASE_URL + "/bravotra/json/events", new JSONObject().put("event", "view"), mListener);
        Object[] answer = mResult.get(10, TimeUnit.SECONDS);
        // The assertion expects the posted object to come back under "received", which shows the
        // body was sent.
        assertEquals("view", ((JSONObject) answer[1]).getJSONObject("received").getString("event"));
    }

    @Test
    public void getDataAnswersNullForAMalformedAddress() {
        assertNull(HttpManager.getData("no address", "test"));
    }
}
