/*
 * Fills in and submits SuggestRadioActivity's form, with the local server running to receive the
 * suggestion. One test sends a name and a website and waits for the screen to finish with the
 * success toast. The other leaves the website empty and expects the empty-fields toast while the
 * screen stays open.
 */
package com.garlano.ituner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.garlano.ituner.navigation.ListScreens;
import com.garlano.itunerlib.R;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestRadioActivityTest {

    private SuggestRadioActivity mActivity;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        mActivity = Robolectric.buildActivity(SuggestRadioActivity.class).setup().get();
    }

    /**
     * Sets all three fields, then presses submit. The stream address is empty in both tests, and
     * the first still succeeds, so a stream address is not required.
     */
    private void fill(String name, String website, String url) {
        ((EditText) mActivity.findViewById(R.id.et_radio_name)).setText(name);
        ((EditText) mActivity.findViewById(R.id.et_radio_website)).setText(website);
        ((EditText) mActivity.findViewById(R.id.et_radio_url)).setText(url);
        mActivity.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void aSuggestionIsSentToTheServerAndTheFormCloses() {
        fill("Harbour FM", "http://harbour.example", "");
        // Polls instead of asserting at once, since the screen closes only after the server has
        // answered.
        ListScreens.waitFor(mActivity::isFinishing);
        assertEquals(mActivity.getString(R.string.trans_radio_suggestion_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSuggestionWithoutWebsiteIsRefused() {
        fill("Harbour FM", "", "");
        // Idled so a toast posted by the check has been shown before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.trans_radio_suggestion_empty_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
    }
}
