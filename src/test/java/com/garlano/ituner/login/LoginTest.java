/*
 * Drives RegisterActivity and the API against LocalServer, covering e-mail registration and login,
 * server-side error toasts, checks made before any request, Facebook login, cancel and logout.
 * Each account uses a new nanoTime-based address, so tests never clash over accounts left on the
 * shared server. await turns an API success listener into a blocking call by polling with waitFor,
 * which idles the paused main looper. Teardown destroys any opened screen and closes an open
 * Session so login state does not carry into the next test.
 */
package com.garlano.ituner.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.activities.DrawerMainActivity;
import com.garlano.ituner.activities.RegisterActivity;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import localserver.LocalServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Null unless the test opened the screen. closeScreen uses it to take the activity through
     * pause, stop and destroy.
     */
    private ActivityController<RegisterActivity> mController;

    @Before
    public void startServer() throws Exception {
        // Every test talks to the backend, either through the screen or through await, so the
        // server has to be started first.
        LocalServer.start();
    }

    @After
    public void closeScreen() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // A test that logged in with the Facebook button leaves an open Session, and closing it
        // keeps the next test logged out.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
    }

    private RegisterActivity openLoginScreen() {
        // setup() creates, starts and resumes the activity. Idling then runs anything it posted to
        // the main looper.
        mController = Robolectric.buildActivity(RegisterActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return mController.get();
    }

    /**
     * Both fields must be filled before a button click, because the click handlers read them.
     */
    private static void type(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.et_register_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_register_password)).setText(password);
    }

    /**
     * Polls up to 1000 times, 10 ms apart. The final idle runs callbacks queued at the moment the
     * condition became true, such as UI updates after login, before the caller checks them.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
        shadowOf(getMainLooper()).idle();
    }

    private static String newEmail() {
        return "listener" + System.nanoTime() + "@example.com";
    }

    /** The backend's reply to one of the app's own API calls. */
    private static JSONObject await(Consumer<Response.Listener<JSONObject>> call) throws InterruptedException {
        // reply::set is passed as the success listener. No error listener is given, so a failure
        // shows up only as this wait timing out.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        call.accept(reply::set);
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    private static void register(String email, String password) throws InterruptedException {
        // optString returns "" when the key is missing, so the assertion passes only when the
        // reply carries no error text.
        assertEquals("", await(l -> API.registerUserWithEmail(MyApplication.getInstance(), email, password, l, null)).optString("error"));
    }

    @Test
    public void registerByEmailShowsTheConfirmationAndComesBackLoggedIn() throws Exception {
        RegisterActivity activity = openLoginScreen();
        String email = newEmail();
        type(activity, email, "secret1");
        activity.findViewById(R.id.btn_register).performClick();

        waitFor(LoginUtils::isLogged);
        assertEquals(email, ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        // Finishing is delayed after the confirmation shows, so the clock is advanced 3 seconds
        // before checking that the activity is finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // LoginOfferTest relies on this result extra to send the splash on to the main screen.
        assertEquals("RegisterActivity", shadowOf(activity).getResultIntent().getStringExtra("activity"));
    }

    @Test
    public void logInByEmailWithTheRegisteredPassword() throws Exception {
        String email = newEmail();
        register(email, "secret1");
        RegisterActivity activity = openLoginScreen();
        type(activity, email, "secret1");
        activity.findViewById(R.id.btn_login).performClick();

        waitFor(LoginUtils::isLogged);
        // The favourites timestamp defaults to the one-character "0", so the wait on the next line
        // detects the sync that the new token starts.
        assertEquals(email, Preferences.getStringSetting(R.string.pref_key_other_login_user_name));
        // The favorites are synced with the new token.
        waitFor(() -> Preferences.getStringSetting(R.string.pref_key_other_favs_timestamp, "0").length() > 1);
    }

    @Test
    public void aWrongPasswordAndAnUnknownEmailEachShowTheirError() throws Exception {
        String email = newEmail();
        register(email, "secret1");
        RegisterActivity activity = openLoginScreen();
        type(activity, email, "secret2");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The first message is kept so it can be compared with the unknown-email message.
        String wrongPassword = ShadowToast.getTextOfLatestToast();

        type(activity, newEmail(), "secret1");
        activity.findViewById(R.id.btn_login).performClick();
        // Waiting for a count of 2, rather than for any toast, ensures the second message is read
        // and not the first one again.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNotEquals(wrongPassword, ShadowToast.getTextOfLatestToast());
        assertFalse(LoginUtils.isLogged());
    }

    @Test
    public void anInvalidEmailOrShortPasswordIsRefusedBeforeAnyRequest() {
        RegisterActivity activity = openLoginScreen();
        // An address with no dot after the @ is rejected, and a four-character password is
        // rejected further down. Both checks happen during the click itself, so no waiting is
        // needed.
        type(activity, "listener@example", "secret1");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.trans_login_error_invalid_email), ShadowToast.getTextOfLatestToast());

        type(activity, newEmail(), "1234");
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(activity.getString(R.string.trans_login_error_invalid_password_length), ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown, which confirms that neither click reached the point of showing
        // one.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSignInStandInLogsInThroughTheBackendWithItsProfile() throws Exception {
        RegisterActivity activity = openLoginScreen();
        activity.findViewById(R.id.facebook_login_button).performClick();

        waitFor(LoginUtils::isLogged);
        // The Facebook id from the profile becomes the stored login id.
        assertEquals("100000000000001", Preferences.getStringSetting(R.string.pref_key_other_login_facebook_id));
        assertEquals("Sam Local", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        // The birthday is kept apart from the gender.
        Calendar birthday = Calendar.getInstance();
        // Year and gender are checked separately, so a profile field stored in the wrong setting
        // would fail one of them.
        birthday.setTime(LoginUtils.getBirthday());
        assertEquals(1990, birthday.get(Calendar.YEAR));
        assertEquals("female", LoginUtils.getUserGender());
        // The backend got the user's id, not its e-mail: that e-mail is no account there.
        JSONObject reply = await(l -> API.loginWithEmail(MyApplication.getInstance(), "sam.local@example.com", "secret1", l, null));
        assertEquals(LoginUtils.ERROR_UNKNOWN_USER, reply.optInt("error_code"));
    }

    @Test
    public void cancelLeavesTheLoginForTheMainScreen() {
        RegisterActivity activity = openLoginScreen();
        activity.findViewById(R.id.btn_cancel).performClick();

        // The next start is read from the application's shadow rather than the activity's.
        Intent next = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals(DrawerMainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the main screen replaces the whole task instead of
        // stacking above the login screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(LoginUtils.isLogged());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        RegisterActivity activity = openLoginScreen();
        activity.findViewById(R.id.facebook_login_button).performClick();
        waitFor(LoginUtils::isLogged);
        AtomicReference<String> broadcast = new AtomicReference<>();
        // Registering after the login means only the logout broadcast can fill the reference.
        MyApplication.getInstance().getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.set(intent.getAction());
            }
        }, new IntentFilter(LoginUtils.BROADCAST_LOGOUT));

        LoginUtils.logout(activity);
        // Idling delivers the local broadcast and anything else logout posted before the
        // assertions run.
        shadowOf(getMainLooper()).idle();
        assertFalse(LoginUtils.isLogged());
        assertFalse(Session.getActiveSession().isOpened());
        assertEquals("", Preferences.getStringSetting(R.string.pref_key_other_login_facebook_id));
        assertEquals(LoginUtils.BROADCAST_LOGOUT, broadcast.get());
    }
}
