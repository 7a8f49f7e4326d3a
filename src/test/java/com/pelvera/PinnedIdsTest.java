package com.pelvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/** The hand-written com.pelvera.R holds the numbers aapt gives the resources, and they resolve at run time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedIdsTest {
    @Test
    public void handWrittenIdsEqualGeneratedOnesAndResolve() throws Exception {
        assertEquals(com.garlano.itunerlib.R.layout.xone_tip, R.layout.xone_tip);
        assertEquals(com.garlano.itunerlib.R.layout.activity_popup, R.layout.activity_popup);
        assertEquals(com.garlano.itunerlib.R.id.webViewContainer, R.id.webViewContainer);
        assertEquals(com.garlano.itunerlib.R.id.frameLayoutViewGroup, R.id.frameLayoutViewGroup);
        assertEquals(com.garlano.itunerlib.R.id.relativeLayoutViewGroup, R.id.relativeLayoutViewGroup);
        assertEquals(com.garlano.itunerlib.R.id.promptTextView, R.id.promptTextView);
        assertEquals(com.garlano.itunerlib.R.id.closeButton, R.id.closeButton);
        assertEquals(com.garlano.itunerlib.R.id.locationNameTextView, R.id.locationNameTextView);
        assertEquals(com.garlano.itunerlib.R.id.normal, R.id.normal);
        assertEquals(com.garlano.itunerlib.R.id.none, R.id.none);
        assertEquals(com.garlano.itunerlib.R.id.adjust_height, R.id.adjust_height);
        assertEquals(com.garlano.itunerlib.R.id.adjust_width, R.id.adjust_width);
        assertEquals(com.garlano.itunerlib.R.id.hybrid, R.id.hybrid);
        assertEquals(com.garlano.itunerlib.R.id.satellite, R.id.satellite);
        assertEquals(com.garlano.itunerlib.R.id.terrain, R.id.terrain);
        assertEquals(com.garlano.itunerlib.R.anim.xone_slide_in_top, R.anim.xone_slide_in_top);
        assertEquals(com.garlano.itunerlib.R.anim.xone_slide_in_bottom, R.anim.xone_slide_in_bottom);
        assertEquals(com.garlano.itunerlib.R.anim.xone_slide_out_top, R.anim.xone_slide_out_top);
        assertEquals(com.garlano.itunerlib.R.anim.xone_slide_out_bottom, R.anim.xone_slide_out_bottom);
        assertEquals(com.garlano.itunerlib.R.anim.xone_fade_in, R.anim.xone_fade_in);
        assertEquals(com.garlano.itunerlib.R.anim.xone_fade_out, R.anim.xone_fade_out);
        assertEquals(com.garlano.itunerlib.R.drawable.xone_ic_clear_mtrl_alpha, R.drawable.xone_ic_clear_mtrl_alpha);
        assertEquals(com.garlano.itunerlib.R.raw.javascriptbridge, R.raw.javascriptbridge);

        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(android.R.style.Theme_DeviceDefault);
        View tip = LayoutInflater.from(app).inflate(R.layout.xone_tip, null);
        assertNotNull((LinearLayout.LayoutParams) tip.findViewById(R.id.frameLayoutViewGroup).getLayoutParams());
        assertNotNull((RelativeLayout) tip.findViewById(R.id.relativeLayoutViewGroup));
        assertNotNull((RelativeLayout.LayoutParams) ((TextView) tip.findViewById(R.id.promptTextView)).getLayoutParams());
        assertNotNull((RelativeLayout.LayoutParams) ((TextView) tip.findViewById(R.id.locationNameTextView)).getLayoutParams());
        assertNotNull((RelativeLayout.LayoutParams) ((Button) tip.findViewById(R.id.closeButton)).getLayoutParams());
        View popup = LayoutInflater.from(app).inflate(R.layout.activity_popup, new FrameLayout(app), false);
        assertNotNull((LinearLayout) popup.findViewById(R.id.webViewContainer));
        int[] anims = {R.anim.xone_slide_in_top, R.anim.xone_slide_in_bottom, R.anim.xone_slide_out_top,
                R.anim.xone_slide_out_bottom, R.anim.xone_fade_in, R.anim.xone_fade_out};
        for (int anim : anims) {
            assertNotNull(AnimationUtils.loadAnimation(app, anim));
        }
        assertNotNull(app.getResources().getDrawable(R.drawable.xone_ic_clear_mtrl_alpha, null));
        try (InputStream bridge = app.getResources().openRawResource(R.raw.javascriptbridge)) {
            org.junit.Assert.assertTrue(new String(bridge.readAllBytes(), "UTF-8").contains("// INJECT"));
        }
    }
}
