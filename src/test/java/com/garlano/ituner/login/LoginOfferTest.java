/*
 * Checks the login offer that SplashActivity shows in its container, and where each of the offer's
 * buttons leads. splashAtSession seeds the session count and the last session the offer appeared
 * in, then launches the splash, and the offer appears only when enough sessions have passed since
 * it last showed. Skipping, returning from RegisterActivity and the Facebook login button must all
 * end by starting DrawerMainActivity.
 */
package com.garlano.ituner.login;

import android.app.Activity;
import android.content.Intent;

import com.garlano.ituner.activities.DrawerMainActivity;
import com.garlano.ituner.activities.RegisterActivity;
import com.garlano.ituner.activities.SplashActivity;
import com.garlano.ituner.navigation.ListScreens;
import com.garlano.ituner.navigation.fragments.LoginSplashFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.facebook.Session;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginOfferTest {

    /**
     * Both counters must be set before the activity is built, because the splash reads them while
     * it starts. Idling afterwards completes fragment work posted to the main looper.
     */
    private static SplashActivity splashAtSession(int session, int lastShown) {
        Preferences.setIntSetting(R.string.pref_key_other_sessions_count, session);
        Preferences.setIntSetting(R.string.pref_key_other_splash_last_session_shown, lastShown);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return splash;
    }

    /**
     * The offer counts as shown only when the container holds a LoginSplashFragment.
     */
    private static boolean offers(SplashActivity splash) {
        return splash.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginSplashFragment;
    }

    /**
     * Robolectric returns null when nothing was started, in which case this throws instead of
     * returning a name.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void skipGoesOnToTheMainScreen() {
        // Session 2 with the offer never shown before (0) is enough for the offer to appear.
        SplashActivity splash = splashAtSession(2, 0);
        assertTrue(offers(splash));
        splash.findViewById(R.id.skip_button).performClick();

        assertEquals(DrawerMainActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginOpensTheRegisterScreenWhoseReturnGoesOn() {
        SplashActivity splash = splashAtSession(2, 0);
        splash.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), login.intent.getComponent().getClassName());

        // Feeds back the RESULT_OK reply with the "activity" extra set, the same pair that
        // RegisterActivity itself returns in LoginTest. The splash must then go on to the main
        // screen.
        shadowOf(splash).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("activity", "RegisterActivity"));
        assertEquals(DrawerMainActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void theSignInStandInLogsInFromTheOfferAndGoesOn() throws Exception {
        // The Facebook login path reaches the backend, so the server has to be running.
        LocalServer.start();
        SplashActivity splash = splashAtSession(2, 0);
        splash.findViewById(R.id.facebook_login_button).performClick();
        ListScreens.waitFor(LoginUtils::isLogged);
        // Closing the active Session keeps the login from carrying over to other tests.
        Session.getActiveSession().closeAndClearTokenInformation();

        assertEquals(DrawerMainActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void theOfferComesBackFiveSessionsAfterItShowed() {
        // With the offer last shown at session 2, session 6 is four sessions later and shows
        // nothing. Session 7 is five sessions later and shows the offer, which then records 7 as
        // the new last session shown.
        assertFalse(offers(splashAtSession(6, 2)));
        assertTrue(offers(splashAtSession(7, 2)));
        assertEquals(7, Preferences.getIntSetting(R.string.pref_key_other_splash_last_session_shown, 0));
    }
}
