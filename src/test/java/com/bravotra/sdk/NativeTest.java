/*
 * Checks Native loading and BravoTraNativeObject against the local server. The shared listener
 * appends whatever it receives (ad object, exception or bitmap) to mResults. Each test therefore
 * waits on the list's size and reads entries by position, in arrival order.
 */
package com.bravotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import localserver.BravoTraAdHandler;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeTest {
    private final List<Object> mResults = new ArrayList<>();
    private final NativeListener mListener = new NativeListener() {
        public void onNativeReady(BravoTraNativeObject nativeObject) { mResults.add(nativeObject); }
        public void onNativeError(BravoTraNativeObject nativeObject, Exception e) { mResults.add(e); }
        public void onNativeIcon(Bitmap icon) { mResults.add(icon); }
        public void onNativeMain(Bitmap main) { mResults.add(main); }
    };
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void nativeAdIsFetchedParsedTrackedAndItsImagesLoad() throws Exception {
        new Native(mContext, "nat-radio-01", mListener).load("http://example.org/page?a=1");
        Await.until(() -> !mResults.isEmpty());
        // The first result must be the parsed ad, carrying the fixture's headline and two
        // trackers.
        BravoTraNativeObject ad = (BravoTraNativeObject) mResults.get(0);
        assertEquals("Radio Jazz Club", ad.getText_headline());
        assertEquals(2, ad.getTrackerList().size());
        String request = BravoTraAdHandler.requests().stream().filter(r -> r.contains("s=nat-radio-01")).findFirst().get();
        // The ad request must name the native type and carry a 36-character lowercase hex-and-dash
        // advertising id.
        assertTrue(request.contains("r_type=native") && request.matches(".*o_andadvid=[0-9a-f-]{36}.*"));
        // A viewable tracking hit must reach the server with no further call from the test.
        Await.until(() -> BravoTraAdHandler.requests().stream().anyMatch(r -> r.contains("t=viewable")));

        ad.getIconFromURL(mContext, mListener);
        // Sizes 2 and then 3 mark the icon and then the main bitmap arriving; their 64 px width
        // and 180 px height match the fixture images.
        Await.until(() -> mResults.size() == 2);
        assertEquals(64, ((Bitmap) mResults.get(1)).getWidth());
        ad.getMainFromURL(mContext, mListener);
        Await.until(() -> mResults.size() == 3);
        assertEquals(180, ((Bitmap) mResults.get(2)).getHeight());
    }

    @Test
    public void unknownInventoryReportsAnError() throws Exception {
        new Native(mContext, "no-such-inventory", mListener).load("http://example.org/");
        Await.until(() -> !mResults.isEmpty());
        assertTrue(mResults.get(0) instanceof Exception);
    }

    @Test
    public void aMissingImageIsReportedOnce() throws Exception {
        BravoTraNativeObject ad = new BravoTraNativeObject();
        ad.setIcon_url(LocalServer.BASE_URL + "/bravotra/none.png");
        ad.getIconFromURL(mContext, mListener);
        Await.until(() -> !mResults.isEmpty());
        // The pause gives a second error report time to arrive, so the size check that follows
        // would catch a duplicate.
        Thread.sleep(300);
        Await.until(() -> mResults.size() == 1);
        // A missing image must surface as FileNotFoundException, not as a bitmap.
        assertTrue(mResults.get(0) instanceof java.io.FileNotFoundException);
    }

    @Test
    public void incompleteNativeJsonIsRejected() {
        // A feed that lacks the required fields parses to null instead of a partial object.
        assertNull(BravoTraJsonParser.parseFeed("{\"imageassets\":{}}", null));
    }
}
