/*
 * Holds the settings of the installed app variant in a lazily created singleton. init reads build
 * flags from the manifest metadata bundle, schedules the daily inactivity alarm and requests
 * remote ad settings. The listener built in the constructor then overwrites the dialog, ad and
 * feature fields and appends in-house banners. Variant checks compare mAppCodename with string
 * resources. isFree combines the manifest flag with stored purchase and AppTurbo preferences, and
 * record, podcast and conversion-dialog behaviour all depend on it.
 */
package com.garlano.ituner.version;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Pattern;

public class VersionManager {

    private static final String TAG = VersionManager.class.getSimpleName();

    private static final String DEFAULT_TITLE = "Do you like our App?";
    private static final String DEFAULT_MESSAGE =
            "If you use and like our App, then buy our Pro version and help us to improve it over time.\r\n\r\nAs developers we need your support and money!\r\n\r\nYou will get\r\n- No more advertising.";
    private static final String DEFAULT_TIME_MESSAGE = "You have listened to #HOURS# hours of radio.";
    private static final String HOURS_REPLACEMENT_STRING = "#HOURS#";
    private static final String DEFAULT_NEGATIVE_TEXT = "Later";
    private static final String DEFAULT_POSITIVE_TEXT = "Buy and install it now";
    private static final int DEFAULT_MINIMUM_LISTEN_TIME = 0; // Seconds
    private static final int DEFAULT_MINIMUM_TIME_BETWEEN_AUDIO_ADS = 0;

    private static VersionManager sInstance = null;

    /**
     * Holds this default only until init replaces it with the manifest value.
     */
    private String mAppCodename = "mytuner_android_free";
    /**
     * -1 marks that no expansion file is configured, and init keeps -1 as its fallback.
     */
    private int mExpansionVersion = -1;
    private long mExpansionSize = -1;

    private AdSettingsRetrievedListener mAdSettingsRetrievedListener;

    private boolean mRecords = false;
    private boolean mPodcasts = false;
    private boolean mBuySongs = false;
    private boolean mFree = false;

    private int mMinimumListenTime = DEFAULT_MINIMUM_LISTEN_TIME;
    private int mMinimumTimeBetweenAudioAds = DEFAULT_MINIMUM_TIME_BETWEEN_AUDIO_ADS;

    /**
     * Counts showConversionDialog calls made without doShow. It lives only in memory, so it
     * restarts at zero with each new process.
     */
    private int mClickCount = 0;
    private int mShowEvery = 1;
    private int mShowInterstitialEvery = 3;
    /**
     * Stays false until remote settings turn it on, so no conversion dialog appears before they
     * arrive.
     */
    private boolean mShouldShowDialog = false;
    private boolean mDialogOnMenuRadios = false;
    private boolean mDialogOnMenuPodcasts = false;
    private boolean mDialogOnMenuTops = false;
    private boolean mDialogOnZapping = false;
    private String mTitle = "";
    private String mMessage = "";
    private String mTimeMessage = "";
    private String mNegativeText = "";
    private String mPositiveText = "";

    private String mProUrl;
    private String mAppUrl;

    /**
     * Filled only by the ad settings listener. It is empty until a response with banners is
     * handled.
     */
    private final ArrayList<InHouseBanner> mBanners = new ArrayList<InHouseBanner>();

    /**
     * The listener must exist before init runs, because init passes it to the ad settings request.
     */
    private VersionManager() {
        mAdSettingsRetrievedListener = new AdSettingsRetrievedListener() {
            @Override
            public void onAdSettingsRetrieved(JSONObject settings) {
                // A null response leaves every field as it was, including the values init read
                // from the manifest.
                if (settings == null) {
                    return;
                }
                // Records and podcasts fall back to their current values, so a missing key keeps
                // the manifest flag read by init.
                mRecords = settings.optBoolean("records", mRecords);
                mPodcasts = settings.optBoolean("podcasts", mPodcasts);
                // Unlike the flags above, text fields reset to the class defaults when their key
                // is absent.
                mTitle = settings.optString("title", DEFAULT_TITLE);
                mMessage = settings.optString("message", DEFAULT_MESSAGE);
                mTimeMessage = settings.optString("time_message", DEFAULT_TIME_MESSAGE);
                mMinimumListenTime = settings.optInt("minimum_listen_time", DEFAULT_MINIMUM_LISTEN_TIME);
                mMinimumTimeBetweenAudioAds = settings.optInt("minimum_time_between_audio_ads",
                        DEFAULT_MINIMUM_TIME_BETWEEN_AUDIO_ADS);
                // A missing pro_url keeps the URL read from the manifest.
                mProUrl = settings.optString("pro_url", mProUrl);
                mNegativeText = settings.optString("negative_text", DEFAULT_NEGATIVE_TEXT);
                mPositiveText = settings.optString("positive_text", DEFAULT_POSITIVE_TEXT);
                // Used as the divisor in showConversionDialog, so it is kept at least 1.
                mShowEvery = Math.max(1, settings.optInt("show_every", 1));
                // This value is not clamped as show_every is, so it is used exactly as the server
                // sends it.
                mShowInterstitialEvery = settings.optInt("show_interstitial_every", 3);
                mDialogOnMenuRadios = settings.optBoolean("dialog_on_menu_radios", false);
                mDialogOnMenuPodcasts = settings.optBoolean("dialog_on_menu_podcasts", false);
                mDialogOnMenuTops = settings.optBoolean("dialog_on_menu_tops", false);
                mDialogOnZapping = settings.optBoolean("dialog_on_zapping", false);
                mShouldShowDialog = settings.optBoolean("should_show_dialog", false);

                // Each object in the array becomes a banner, and elements that are not objects are
                // skipped. Entries are appended to those already held rather than replacing them.
                JSONArray banners = settings.optJSONArray("banners");
                if (banners != null) {
                    for (int i = 0; i < banners.length(); i++) {
                        JSONObject banner = banners.optJSONObject(i);
                        if (banner != null) {
                            mBanners.add(new InHouseBanner(banner.optString("code"), banner.optInt("size")));
                        }
                    }
                }
            }
        };
    }

    /**
     * sInstance is assigned before init runs, so a getInstance call made during init returns this
     * same object instead of creating another.
     */
    public static VersionManager getInstance() {
        if (sInstance == null) {
            sInstance = new VersionManager();
            sInstance.init();
        }
        return sInstance;
    }

    public boolean canBuySongs() {
        return mBuySongs;
    }

    public String getAppCodename() {
        return mAppCodename;
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public long getExpansionFilesize() {
        return mExpansionSize;
    }

    public int getExpansionVersion() {
        return mExpansionVersion;
    }

    /**
     * Returns the country localized to this app or null!
     *
     * @return The <code>CountryObject</code> that identifies this app's country or null.
     */
    public CountryObject getLocalAppCountry() {
        // Only the Mexico codename maps to a country. Every other codename yields null.
        String mxCodename = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_mytuner_mexico);
        if (mAppCodename.equals(mxCodename)) {
            return CountryObject.get("mx");
        }
        return null;
    }

    public int getMinimumListenTime() {
        return mMinimumListenTime;
    }

    public int getMinimumTimeBetweenAudioAds() {
        return mMinimumTimeBetweenAudioAds;
    }

    public String getProUrl() {
        return mProUrl;
    }

    /**
     * Picks uniformly among the held banners. It returns null while none have been received.
     */
    public InHouseBanner getRandomInHouseBanner() {
        InHouseBanner banner = null;

        if (mBanners != null && !mBanners.isEmpty()) {
            Random random = new Random();
            int index = random.nextInt(mBanners.size());
            banner = mBanners.get(index);
        }

        return banner;
    }

    public int getShowInterstitialEvery() {
        return mShowInterstitialEvery;
    }

    /**
     * Requires the metadata bundle; without it, init throws an Error rather than continuing with
     * defaults.
     */
    public void init() {

        MyApplication app = MyApplication.getInstance();

        Bundle options = app.getMetadataBundle();

        if (options != null) {
            mAppCodename = options.getString(app.getString(R.string.manifest_key_app_def_codename));

            mProUrl = options.getString(app.getString(R.string.manifest_key_app_def_pro_url), "");
            mAppUrl = options.getString(app.getString(R.string.manifest_key_app_def_app_url), "");
            mBuySongs = options.getBoolean(app.getString(R.string.manifest_key_app_def_buy_songs));
            mFree = options.getBoolean(app.getString(R.string.manifest_key_app_def_free));
            mRecords = options.getBoolean(app.getString(R.string.manifest_key_app_def_records));
            mPodcasts = options.getBoolean(app.getString(R.string.manifest_key_app_def_podcasts));
            mExpansionVersion = options.getInt(app.getString(R.string.manifest_key_app_def_expansion_version), -1);
            // The size is stored as text with a leading character that substring(1) drops. The
            // default "L-1" therefore becomes -1, and a remainder that is not numeric makes
            // parseLong throw.
            String s = options.getString(app.getString(R.string.manifest_key_app_def_expansion_filesize), "L-1").substring(1); // Remove the L
            mExpansionSize = Long.parseLong(s);

            // Each init re-registers the same PendingIntent, so the alarm manager replaces the
            // earlier alarm rather than adding another.
            scheduleLongTimeNoSeeNotification(MyApplication.getInstance());

            // Settings received here can overwrite the records and podcasts flags just read from
            // the manifest.
            API.getAdSettings(MyApplication.getInstance(), mAdSettingsRetrievedListener);
        } else {
            throw new Error("could not access metadata");
        }
    }

    public boolean isAppTurboInstall() {
        return Preferences.getBooleanSetting(R.string.pref_key_is_appturbo_install, false);
    }

    public boolean isClassical() {
        Context context = MyApplication.getInstance().getApplicationContext();
        String classical = context.getString(R.string.manifest_key_version_classical);
        String amazonClassical = context.getString(R.string.manifest_key_version_amazon_classical);

        boolean c = false;
        // Both the store build and the Amazon build of the classical variant count as classical.
        if (mAppCodename.equals(classical) || mAppCodename.equals(amazonClassical)) {
            c = true;
        }
        return c;
    }

    public boolean isCountryRadioApp() {
        boolean isCountryApp = false;
        Context context = MyApplication.getInstance().getApplicationContext();
        String fr = context.getString(R.string.manifest_key_version_france_radios);
        String de = context.getString(R.string.manifest_key_version_germany_radios);
        String mx = context.getString(R.string.manifest_key_version_mexico_radios);
        String uk = context.getString(R.string.manifest_key_version_uk_radios);

        // Any one of the four country codenames makes this true.
        if (mAppCodename.equals(fr) || mAppCodename.equals(de) || mAppCodename.equals(mx) || mAppCodename.equals(uk)) {
            isCountryApp = true;
        }
        return isCountryApp;
    }

    public boolean isFree() {
        boolean didBuyInapp = Preferences.getBooleanSetting(R.string.pref_key_other_did_buy_inapp, false);

        // True only for a free build where no in-app purchase is recorded and the install did not
        // come through AppTurbo.
        return mFree && !didBuyInapp && !isAppTurboInstall();
    }

    public boolean isJazz() {
        String jazz = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_jazz);
        return mAppCodename.equals(jazz);
    }

    /**
     * Tells if the current app is a more classical/relaxing oriented music app.
     *
     * @return True for the classical, jazz and relax apps, false in any other case.
     */
    public boolean isMusicApp() {
        return isClassical() || isJazz() || isRelax();
    }

    public boolean isNews() {
        String news = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_news);
        return mAppCodename.equals(news);
    }

    public boolean isPodcastAvailable() {
        // Podcasts are open when the manifest or server enables them, or when isFree is false for
        // any of its reasons.
        if (mPodcasts || !isFree()) {
            return true;
        }
        return false;
    }

    public boolean isRadioFreeGooglePlayStore() {
        String free = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_google_free);
        // This check ignores case, unlike the classical, jazz, relax and news checks.
        return mAppCodename.equalsIgnoreCase(free);
    }

    public boolean isRadioPro() {
        Context context = MyApplication.getInstance().getApplicationContext();
        String google = context.getString(R.string.manifest_key_version_google_pro);
        String amazon = context.getString(R.string.manifest_key_version_amazon_pro);
        String samsung = context.getString(R.string.manifest_key_version_samsung_pro);

        boolean c = false;
        // Any of the three store codenames counts as pro, compared without regard to case.
        if (mAppCodename.equalsIgnoreCase(google) || mAppCodename.equalsIgnoreCase(amazon) || mAppCodename.equalsIgnoreCase(samsung)) {
            c = true;
        }
        return c;
    }

    public boolean isRecordAvailable() {
        // Follows the same rule as podcasts, using the records flag instead.
        if (mRecords || !isFree()) {
            return true;
        }
        return false;
    }

    public boolean isRelax() {
        String relax = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_relax);
        return mAppCodename.equals(relax);
    }

    public void scheduleLongTimeNoSeeNotification(Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        PendingIntent notificationIntent =
                PendingIntent.getBroadcast(ctx, 0,
                        new Intent(ctx, LongTimeNoSeeReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

	    /* Set an alarm to trigger tomorrow and repeat it every 24 hours;
	     * the receiver decides whether the user has been inactive long
	     * enough to be shown a message in the notification bar.
	     */
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the receiver runs even while
        // the screen is off.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, notificationIntent);
    }

    public boolean shouldShowDialogOnPodcasts() {
        return mDialogOnMenuPodcasts;
    }

    public boolean shouldShowDialogOnRadios() {
        return mDialogOnMenuRadios;
    }

    public boolean shouldShowDialogOnTops() {
        return mDialogOnMenuTops;
    }

    public boolean shouldShowDialogOnZapping() {
        return mDialogOnZapping;
    }

    public void showAppTurboMessage(Context ctx) {
        boolean hasShownMessage = Preferences.getBooleanSetting(R.string.pref_key_appturbo_message_shown, false);

        // The message appears at most once, and only for AppTurbo installs.
        if (isAppTurboInstall() && !hasShownMessage) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setMessage(ctx.getString(R.string.appturbo_message));
            // Not cancelable, so the user must press OK to close it.
            builder.setCancelable(false);

            builder.setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();

            // The flag is saved as soon as the dialog is shown, so it is not shown again even if
            // the process dies before OK is pressed.
            Preferences.setBooleanSetting(R.string.pref_key_appturbo_message_shown, true);
        }
    }

    public void showConversionDialog(final Activity act, boolean doShow) {
        // Needs remote settings enabling the dialog and a build that isFree reports as free.
        if (mShouldShowDialog && isFree()) {
            long s = Preferences.getLongSetting(R.string.pref_key_other_played_time, 0l);
            // With the default minimum of 0, this check never blocks.
            if (s >= mMinimumListenTime) {
                // doShow forces the dialog past the counter. Otherwise only every mShowEvery-th
                // call continues; with 3, calls 1 and 2 return and call 3 shows the dialog.
                if (!doShow) {
                    mClickCount++;
                    if (mClickCount % mShowEvery != 0) {
                        return;
                    }
                }

                // Whole hours use integer division, so 7300 seconds gives "2". Quoting the
                // placeholder keeps its characters from being read as regex syntax.
                String timeMessage = mTimeMessage.replaceAll(Pattern.quote(HOURS_REPLACEMENT_STRING), "" + s / 3600l);
                // At one hour or less, or at exactly the minimum, the time line is blanked. For
                // example, 3000 seconds leaves the message starting with two newlines.
                if (s <= mMinimumListenTime || s <= 3600l) {
                    timeMessage = "";
                }
                String message = String.format("%s\n\n%s", timeMessage, mMessage);

                AlertDialog.Builder builder = new AlertDialog.Builder(act);

                builder.setTitle(mTitle);
                builder.setMessage(message);
                builder.setNegativeButton(mNegativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A build that sells the in-app purchase buys it here; others open the pro app's page.
                        if (BillingManager.getInstance().shouldUseInApp()) {
                            BillingManager.getInstance().purchaseInapp();
                        } else {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mProUrl)));
                        }
                    }
                });

                builder.show();

                // Reported each time the dialog is shown, under the saw-conversion-popup goal.
                AnalyticsManager.getInstance().reportGoalReached("SAW_CONVERSION_POPUP",
                        3, R.string.pref_key_goal_saw_conversion_popup);
            }
        }
    }

    /**
     * Receives the server's ad settings. The implementation here treats a null argument as having
     * nothing to apply.
     */
    public interface AdSettingsRetrievedListener {
        void onAdSettingsRetrieved(JSONObject settings);
    }

    /**
     * Immutable pair of a banner code and size. With org.json defaults, a missing code becomes an
     * empty string and a missing size becomes 0.
     */
    public static class InHouseBanner {
        public final String code;
        public final int size;

        public InHouseBanner(String c, int s) {
            code = c;
            size = s;
        }
    }
}
