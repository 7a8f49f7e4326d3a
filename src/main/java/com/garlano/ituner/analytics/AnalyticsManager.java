/*
 * Fans app lifecycle callbacks and reporting calls out to analytics adapters through one lazily
 * created shared instance, and keeps usage-session bookkeeping in preferences. init reads the
 * application's metadata bundle and registers at most one adapter per Network. Methods without a
 * Network argument loop over every registered adapter, while the Network overloads call a single
 * adapter directly. Session state is shared through preferences: onActivityPause stamps when the
 * app was left, and onActivityResume compares that stamp with the current time to decide whether a
 * new session begins. The main-activity start hook records the foreground start time that the stop
 * hook later measures against.
 */
package com.garlano.ituner.analytics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.adapters.AGCrossSellingAdapter;
import com.garlano.ituner.analytics.adapters.AmazonAdapter;
import com.garlano.ituner.analytics.adapters.AnalyticsNetworkAdapter;
import com.garlano.ituner.analytics.adapters.GoogleAnalyticsAdapter;
import com.garlano.ituner.data.objects.AppUsageEventsObject;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.mopub.mobileads.MoPubConversionTracker;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

public class AnalyticsManager {

	/*
	* Total of two hours
	* */
	private static final int SESSION_THRESHOLD = 7200;

	public static final String EVENT_COMPLETE_SUCCESS = Analytics.DATABASE_UPDATE_SUCCESS;


	private static AnalyticsManager sInstance;
	/**
	 * Filled only by init and keyed by Network, so each network has at most one adapter; HashMap
	 * iteration gives the broadcast loops no fixed order between adapters.
	 */
	private HashMap<Network, AnalyticsNetworkAdapter> mAnalyticsNetworkAdapters = new HashMap<>();

	/**
	 * Seconds timestamp written by onMainActivityStart and read by onMainActivityStop; it stays 0
	 * until the first start.
	 */
	private long mForegroundStart;


	private AnalyticsManager() {
	}

	/**
	 * The first call builds the instance and runs init, which reads MyApplication's metadata, so
	 * the application instance must exist before this is first called.
	 */
	public static AnalyticsManager getInstance() {
		if (sInstance == null) {
			sInstance = new AnalyticsManager();
			sInstance.init();
		}

		return sInstance;
	}

	/**
	 * Writes the previous session as two rows that share the current session count as their id: a
	 * startup row and an end row; stored stamps are in seconds, hence the multiplication by 1000
	 * for Date.
	 */
	private void saveLastSession(){

		int sessionsCount = getSessionsCount();
		long startedLastSessionAt = Preferences.getLongSetting(R.string.pref_key_other_started_last_session_at, 0);
		long leftLastAppAt = Preferences.getLongSetting(R.string.pref_key_other_last_left_app_at, 0);

		String startDate = Utils.formatDateToServer(new Date(startedLastSessionAt * 1000));
		String endDate;

		// A zero leave time means no leave was stamped after the session started, so the end row
		// stores "0" instead of a date.
		if(leftLastAppAt != 0){
			endDate = Utils.formatDateToServer(new Date(leftLastAppAt * 1000));
		}else{
			endDate = "0";
		}

		AppUsageEventsObject firstObject = new AppUsageEventsObject();
		firstObject.mSessionId = "" + sessionsCount;
		firstObject.mDate = startDate;
		firstObject.mStartup = true;

		AppUsageEventsObject secondObject = new AppUsageEventsObject();
		secondObject.mSessionId = "" + sessionsCount;
		secondObject.mDate = endDate;
		secondObject.mStartup = false;

		// A database failure is only printed, and enteredApp still goes on to advance the session
		// counter.
		try {
			AppUsageEventsObject.getDao().create(firstObject);
			AppUsageEventsObject.getDao().create(secondObject);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: last leave at 1000 and now 9000 gives a gap of 8000, which is above 7200, so a new
	 * session starts. Starting a session resets the leave time to 0, so until leftApp runs the gap
	 * is measured from zero.
	 */
	public void enteredApp(Context context){

		long lastLeftApp;
		long lastStartTimeApp;
		long nowTime;
		int sessionsCount;

		sessionsCount = Preferences.getIntSetting(R.string.pref_key_other_sessions_count, 0);

		lastLeftApp = Preferences.getLongSetting(R.string.pref_key_other_last_left_app_at, 0);
		nowTime = Utils.getCurrentTimeInSeconds();

		if(nowTime - lastLeftApp > SESSION_THRESHOLD){
			//New session

			if(sessionsCount > 1){
				saveLastSession();
			}

			sessionsCount++;

			Preferences.setIntSetting(R.string.pref_key_other_sessions_count, sessionsCount);
			// Per-session values are reset here: start time, leave time, played time and last
			// audio ad time.
			Preferences.setLongSetting(R.string.pref_key_other_started_last_session_at, nowTime);
			Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, 0);
			Preferences.setLongSetting(R.string.pref_key_other_session_played_time, 0);
			Preferences.setLongSetting(R.string.pref_key_other_last_audio_ad_time, 0);
		}

		lastStartTimeApp = Utils.getCurrentTimeInSeconds();
		Preferences.setLongSetting(R.string.pref_key_other_last_started_app_at, lastStartTimeApp);

		// The rater is shown at most once: only when the count is exactly 4 and no cross-selling
		// adapter is registered, and the flag is set after showing it.
		if(!Preferences.getBooleanSetting(R.string.pref_key_other_rater_shown, false) && sessionsCount == 4 && !mAnalyticsNetworkAdapters.containsKey(Network.AGCrossSelling)){

			CustomRater customRater = new CustomRater(context);
			customRater.show();
			Preferences.setBooleanSetting(R.string.pref_key_other_rater_shown, true);
		}
	}

	public int getSessionsCount(){
		return Preferences.getIntSetting(R.string.pref_key_other_sessions_count, 0);
	}

	/**
	 * Each block checks containsKey first, so calling init again never replaces an existing
	 * adapter; missing or empty metadata leaves that network unregistered.
	 */
	public void init() {
		Bundle metadata = MyApplication.getInstance().getMetadataBundle();

		if (!mAnalyticsNetworkAdapters.containsKey(Network.GoogleAnalytics)) {
			String googleAnalyticsTrackingId = metadata.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_google_analytics), "");
			if (googleAnalyticsTrackingId != null && !googleAnalyticsTrackingId.isEmpty()) {
				mAnalyticsNetworkAdapters.put(Network.GoogleAnalytics, new GoogleAnalyticsAdapter(MyApplication.getInstance().getApplicationContext(), googleAnalyticsTrackingId));
			}
		}

		if (!mAnalyticsNetworkAdapters.containsKey(Network.AGCrossSelling)) {
			String AGCrossSellingMyApp = metadata.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling), "");
			String AGCrossSellingFromApp = metadata.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling_sender_id), "");
			if (AGCrossSellingMyApp != null && !AGCrossSellingMyApp.isEmpty() && AGCrossSellingFromApp != null && !AGCrossSellingFromApp.isEmpty()) {
				// The first character of both cross-selling values is dropped, and the rest of the
				// my-app value must parse as a long. For example, one leading character followed
				// by 123 becomes 123L; otherwise NumberFormatException escapes init and
				// getInstance.
				long myAppId = Long.parseLong(AGCrossSellingMyApp.substring(1));
				String fromAppId = AGCrossSellingFromApp.substring(1);
				mAnalyticsNetworkAdapters.put(Network.AGCrossSelling, new AGCrossSellingAdapter(myAppId, fromAppId));
			}
		}

		if (!mAnalyticsNetworkAdapters.containsKey(Network.Amazon)) {
			String amazonTrackingId = metadata.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_amazon), "");
			if (amazonTrackingId != null && !amazonTrackingId.isEmpty()) {
				mAnalyticsNetworkAdapters.put(Network.Amazon, new AmazonAdapter(amazonTrackingId));
			}
		}
	}

	/**
	 * The stored seconds stamp is what enteredApp measures the session gap against.
	 */
	public void leftApp(Context context){

		long lastLeftApp = Utils.getCurrentTimeInSeconds();
		Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, lastLeftApp);
	}

	/**
	 * Adapters are notified first, then the leave time is stamped.
	 */
	public void onActivityPause(Activity activity) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).onActivityPause(activity);
		}
		leftApp(activity);
	}

	/**
	 * Adapters are notified before enteredApp, which may start a new session and show the rater
	 * dialog on this activity.
	 */
	public void onActivityResume(Activity activity) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).onActivityResume(activity);
		}
		enteredApp(activity);
	}

	public void onActivityStart(Activity activity) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).onActivityStart(activity);
		}

	}

	public void onActivityStop(Activity activity) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).onActivityStop(activity);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).onConfigChanged(newConfig);
		}
	}

	public void onMainActivityPause(Activity activity) {

		onActivityPause(activity);
	}

	public void onMainActivityResume(Activity activity) {

		onActivityResume(activity);
	}

	public void onMainActivityStart(Activity activity) {

		// Reads the service's static instance; if playback is running, the broadcast event reports
		// a return from background.
		if (MediaService.sService != null && MediaService.sService.isPlaying()) {
			reportEvent("BACKGROUND_STATE", "CAME_FROM_BACKGROUND", "", 0);
		}
		// Must be set before onMainActivityStop runs, or the elapsed time below is measured from
		// 0.
		mForegroundStart = Utils.getCurrentTimeInSeconds();

		MoPubConversionTracker tracker = new MoPubConversionTracker();
		tracker.reportAppOpen(activity);

		VersionManager.getInstance().showAppTurboMessage(activity);
		onActivityStart(activity);
	}

	public void onMainActivityStop(Activity activity) {

		if (MediaService.sService != null && MediaService.sService.isPlaying()) {
			reportEvent("BACKGROUND_STATE", "PLAYING_IN_BACKGROUND", "", 0);
		}
		// Converts seconds to milliseconds: a start of 100 and a stop of 130 reports 30000.
		AnalyticsManager.getInstance().reportTimedEvent("TIME_ON_FOREGROUND", "TIME_ON_FOREGROUND", "",
				(Utils.getCurrentTimeInSeconds() - mForegroundStart) * 1000);

		onActivityStop(activity);
	}

	public void onServiceCreate(Service service) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).onServiceCreate(service);
		}
	}

	public void onServiceDestroy(Service service) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).onServiceDestroy(service);
		}
	}

	/**
	 * Broadcasts to every registered adapter; with none registered, nothing happens.
	 */
	public void reportEcommerceCheckoutStep(int step) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).reportEcommerceCheckoutStep(step);
		}
	}

	/**
	 * The network must have been registered by init; Map.get returns null otherwise and the call
	 * throws NullPointerException.
	 */
	public void reportEcommerceCheckoutStep(Network network, int step) {

		mAnalyticsNetworkAdapters.get(network).reportEcommerceCheckoutStep(step);
	}

	/**
	 * Same precondition: the given network must have an adapter, or this throws
	 * NullPointerException.
	 */
	public void reportEcommerceTransaction(Network network, String transactionId, String affiliation, String category, double total, String currency) {

		mAnalyticsNetworkAdapters.get(network).reportEcommerceTransaction(transactionId, affiliation, category, total, currency);
	}

	public void reportEcommerceTransaction(String transactionId, String affiliation, String category, double total, String currency) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).reportEcommerceTransaction(transactionId, affiliation, category, total, currency);
		}
	}

	public void reportEvent(Network network, String category, String action, String title, long value) {

		mAnalyticsNetworkAdapters.get(network).reportEvent(category, action, title, value);
	}

	/**
	 * Convenience overload that always sends a value of 0.
	 */
	public void reportEvent(String category, String action, String title) {
		reportEvent(category, action, title, 0);
	}

	public void reportEvent(String category, String action, String title, long value) {
		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).reportEvent(category, action, title, value);
		}
	}

	/**
	 * The flag is keyed only by goalPreference, not by network, so a goal reported to one network
	 * here also blocks the broadcast overload for that key.
	 */
	public void reportGoalReached(Network network, String goalName, int goalNumber, int goalPreference) {

		// Once the preference flag is true, the goal is not reported again.
		if (Preferences.getBooleanSetting(goalPreference, false)) return;

		mAnalyticsNetworkAdapters.get(network).reportGoal(goalName, goalNumber);
		// The flag is set only after the adapter call returns, so a throwing adapter leaves the
		// goal unmarked.
		Preferences.setBooleanSetting(goalPreference, true);
	}

	/**
	 * Uses the same one-shot flag as the single-network overload, but every adapter receives the
	 * goal before the flag is set.
	 */
	public void reportGoalReached(String goalName, int goalNumber, int goalPreference) {

		if (Preferences.getBooleanSetting(goalPreference, false)) return;

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).reportGoal(goalName, goalNumber);
		}
		Preferences.setBooleanSetting(goalPreference, true);
	}

	/**
	 * Throws NullPointerException if init never registered this network.
	 */
	public void reportScreenView(Network network, String name) {

		mAnalyticsNetworkAdapters.get(network).reportScreenView(name);
	}

	public void reportScreenView(String name) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			mAnalyticsNetworkAdapters.get(network).reportScreenView(name);
		}
	}

	/**
	 * Each adapter receives the value twice, once as a timed event and once as a plain event with
	 * the same arguments.
	 */
	public void reportTimedEvent(Network network, String category, String action, String title, long value) {

		AnalyticsNetworkAdapter adapter = mAnalyticsNetworkAdapters.get(network);
		adapter.reportTimedEvent(category, action, title, value);
		adapter.reportEvent(category, action, title, value);
	}

	/**
	 * Broadcast form of the above: every adapter gets both a timed event and a plain event.
	 */
	public void reportTimedEvent(String category, String action, String title, long value) {

		for (Network network : mAnalyticsNetworkAdapters.keySet()) {
			AnalyticsNetworkAdapter adapter =mAnalyticsNetworkAdapters.get(network);
			adapter.reportTimedEvent(category, action, title, value);
			adapter.reportEvent(category, action, title, value);
		}
	}
}
