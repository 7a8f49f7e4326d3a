/*
 * Holds the string names of analytics events, the labels sent with them, screen and menu names,
 * and integer goal ids each paired with a label string. Labels indented under an event constant
 * belong to that event. Several label strings repeat across events, so a label is only unambiguous
 * together with its event.
 */
package com.garlano.ituner.analytics;

/**
 * Holds only static constants and has no methods or instance state.
 */
public class Analytics {
	// Event labels
	// ----------------------------------------------------------------------------
	// Screens
	public final static String SCREEN_HOME              = "HOME";
	public final static String SCREEN_RADIOS			= "RADIOS";
	public final static String SCREEN_PODCASTS          = "PODCASTS";
	public final static String SCREEN_TOPS			    = "TOPS";
	/**
	 * Sends "APP_SONGS", while the play and favorite labels for bundled music send "APP_MUSIC", so
	 * bundled music appears under two different strings.
	 */
	public final static String SCREEN_BUNDLED_MUSICS    = "APP_SONGS";
	public final static String SCREEN_FAVORITES 		= "FAVORITES";
	public final static String SCREEN_PREFERENCES		= "PREFERENCES";
	
	// Tried to Play
	public final static String EVENT_TRIED_TO_PLAY = "TRIED_TO_PLAY";
		/**
		 * "RADIO" and "PODCAST" here are the same strings as the favorite labels below; only the
		 * event name separates them.
		 */
		public final static String TRIED_TO_PLAY_TOP            = "TOP";
		public final static String TRIED_TO_PLAY_RADIO          = "RADIO";
		public final static String TRIED_TO_PLAY_PODCAST        = "PODCAST";
		public final static String TRIED_TO_PLAY_BUNDLED_MUSIC  = "APP_MUSIC";

	// Recorded
	public final static String EVENT_RECORDED = "RECORDED";
		/**
		 * Three record labels: a radio recording, automatic recording from favorites and recording
		 * with split.
		 */
		public final static String RECORD_RADIO 	  		= "RECORDED_RADIO";
		public final static String RECORD_FAVORITE_AUTO 	= "RECORDED_MUSIC_FROM_FAVORITES";
		public final static String RECORD_USED_SPLIT 		= "RECORDED_MUSIC_WITH_SPLIT";

	// Added as Favorite
	public final static String EVENT_ADD_FAVORITE = "ADDED_FAVORITE";
		public final static String FAVORITE_RADIO   	   = "RADIO";
		public final static String FAVORITE_PODCAST 	   = "PODCAST";
		public final static String FAVORITE_BUNDLED_MUSIC  = "APP_MUSIC";
		/**
		 * Has no matching label under the play event, which has no plain music label.
		 */
		public final static String FAVORITE_MUSIC		   = "MUSIC";

	// Searched
	public final static String EVENT_SEARCH = "SEARCHED";
		/**
		 * Labels for a general search versus a search narrowed by country.
		 */
		public static final String SEARCH_GENERAL 		 = "GENERAL";
		public static final String SEARCH_COUNTRY_FILTER = "COUNTRY_FILTER";
	
	// Preferences Changed
	public final static String EVENT_PREFERENCE = "PREFERENCE_CHANGED";
	
		public final static String PREFERENCES_RECORD_SPLIT 	= "RECORD_SPLIT";
		public final static String PREFERENCES_RECORD_AUTO      = "RECORD_AUTO";
		public final static String PREFERENCES_PLAY_AUTO   	    = "PLAY_AUTO";
		public final static String PREFERENCES_TIMER		    = "TIMER";
		public final static String PREFERENCES_ALARM 		    = "ALARM";
		/**
		 * Sends "CHANGED_COUNTRY", the same string as GOAL_CHANGED_COUNTRY_LABEL further down.
		 */
		public final static String PREFERENCES_DEFAULT_COUNTRY  = "CHANGED_COUNTRY";
	
	// Menu Screens
	public final static String MENU_SCREEN_BY_GENRE   		= "SEARCH_BY_GENRE";
	public final static String MENU_SCREEN_NEAR_ME    		= "SEARCH_NEAR_ME";
	public final static String MENU_SCREEN_BY_CITY	  		= "SEARCH_BY_CITY";
	public final static String MENU_SCREEN_BY_STATE   		= "SEARCH_BY_STATE";
	public final static String MENU_SCREEN_BY_COUNTRY 		= "SEARCH_BY_COUNTRY";
	public final static String MENU_SCREEN_MOST_POPULAR 	= "MOST_POPULAR";
	
	// Social
		// Login
	public final static String SOCIAL_LOGIN  = "LOGGED_IN";
	public final static String SOCIAL_LOGOUT = "LOGGED_OUT";
		
		// Share
	public final static String SOCIAL_SHARE = "SHARE";
	
	// Error
	public final static String EVENT_ERROR = "ERROR";
	
	// View Ads
	public final static String EVENT_VIEW_AD = "VIEW_ADS";
		/**
		 * Ad type labels come first, then network labels.
		 */
		public final static String VIEW_ADS_INTERSTITIAL   = "INTERSTITIAL";
		public final static String VIEW_ADS_BANNER		   = "BANNER";
		/**
		 * The network labels are uppercase and are not the same strings as the ad manager's
		 * network keys, e.g. "ADMOB" here against "admob_2" and "admob" there.
		 */
		public final static String VIEW_ADS_NETWORK_ADMOB  = "ADMOB";
		public final static String VIEW_ADS_NETWORK_AMAZON = "AMAZON";
        public final static String VIEW_ADS_NETWORK_FACEBOOK = "FACEBOOK";
		public final static String VIEW_ADS_NETWORK_SMAATO = "SMAATO";
		public final static String VIEW_ADS_NETWORK_MOPUB = "MOPUB";
        public final static String VIEW_ADS_NETWORK_TAPPX = "TAPPX";
	    public final static String VIEW_ADS_NETWORK_CUSTOM_BANNER = "CUSTOM_IN_HOUSE_BANNER";
	    /**
	     * "NO_AD_SERVED" is also the value of AUDIO_ADS_NO_FILL, so the visual and audio no-fill
	     * labels can only be told apart by their event.
	     */
	    public final static String EVENT_NO_FILL                   = "NO_AD_SERVED";
	    public final static String EVENT_CUSTOM_BANNER_CLICK      = "CUSTOM_BANNER_CLICKED";

    // Audio Ads
    public static final String EVENT_AUDIO_ADS = "AUDIO_ADS";
        /**
         * Labels for the audio ad event, from the request through completion or early stop, plus
         * failure cases.
         */
        public static final String AUDIO_ADS_REQUESTED                 = "REQUESTED";
        public static final String AUDIO_ADS_COMPANION_BANNER_PRESENTED = "COMPANION_BANNER_PRESENT";
        public static final String AUDIO_ADS_STARTED_LISTENING         = "STARTED_LISTENING";
        public static final String AUDIO_ADS_COMPLETED_AD              = "COMPLETED_AD";
        public static final String AUDIO_ADS_STOPPED_BEFORE_COMPLETING = "STOPPED_BEFORE_COMPLETING";
        public static final String AUDIO_ADS_NO_FILL                   = "NO_AD_SERVED";
        public static final String AUDIO_ADS_NO_MEDIA_FILE             = "NO_MEDIA_FILE";
        /**
         * Audio network labels, again uppercase, unlike the ad manager's "triton" and "bravotra"
         * keys.
         */
        public static final String AUDIO_ADS_NETWORK_TRITON            = "TRITON";
        public static final String AUDIO_ADS_NETWORK_BRAVOTRA            = "BRAVOTRA";

	// App activity go to background/foreground
	public final static String EVENT_BACKGROUND = "BACKGROUND_STATE";
		/**
		 * Labels for playback continuing in the background and for returning from it.
		 */
		public final static String BACKGROUND_PLAYING_ON_BG			  = "PLAYING_IN_BACKGROUND";
		public final static String BACKGROUND_CAME_FROM_BG			  = "CAME_FROM_BACKGROUND";
	
    // Timed events
    public final static String TIMED_EVENT_TIME_ON_BACKGROUND = "TIME_ON_BACKGROUND";
    public final static String TIMED_EVENT_TIME_ON_FOREGROUND = "TIME_ON_FOREGROUND";
    public final static String TIMED_EVENT_DB_UPDATE 		  = "DATABASE_UPDATE";
	
	// Success/error results
    public final static String EVENT_SUCCESS = "SUCCESS";
    
    public final static String EVENT_SAW_NO_NETWORK_DIALOG = "SAW_NO_NETWORK_DIALOG";
	
	/**
	 * Reuse the general success and error strings, so a database update result sends "SUCCESS" or
	 * "ERROR" rather than a value of its own.
	 */
	public final static String DATABASE_UPDATE_SUCCESS 	 = EVENT_SUCCESS;
    /**
     * The only database update value with its own string.
     */
    public final static String DATABASE_UPDATE_RECEIVED	 = "SERVER_RESPONSE";
    public final static String DATABASE_UPDATE_ERROR 	 = EVENT_ERROR;
	
	// Goals
	// ----------------------------------------------------------------------------
    public final static int GOAL_USED_RECORD = 0x01;
    /**
     * Each goal id has a label string that follows it directly.
     */
    public final static String GOAL_USED_RECORD_LABEL = "USED_RECORD";

    public final static int GOAL_FOLLOWED_ITUNES_LINK = 0x02;
    public final static String GOAL_FOLLOWED_ITUNES_LINK_LABEL = "FOLLOWED_ITUNES_LINK";

    public final static int GOAL_SAW_CONVERSION_POPUP = 0x03;
    public final static String GOAL_SAW_CONVERSION_POPUP_LABEL = "SAW_CONVERSION_POPUP";

    public final static int GOAL_SEARCHED_FOR_JAZZ = 0x04;
    public final static String GOAL_SEARCHED_FOR_JAZZ_LABEL = "SEARCHED_FOR_JAZZ";

    public final static int GOAL_LISTENED_TO_10H = 0x05;
    public final static String GOAL_LISTENED_TO_10H_LABEL = "LISTENED_TO_10H";

    public final static int GOAL_LISTENED_TO_100H = 0x06;
    public final static String GOAL_LISTENED_TO_100H_LABEL = "LISTENED_TO_100H";

    public final static int GOAL_CHANGED_COUNTRY = 0x07;
    public final static String GOAL_CHANGED_COUNTRY_LABEL = "CHANGED_COUNTRY";

    public final static int GOAL_SEARCHED_FOR_NEWS = 0x08;
    public final static String GOAL_SEARCHED_FOR_NEWS_LABEL = "SEARCHED_FOR_NEWS";

    public final static int GOAL_USED_SEARCH = 0x09;
    public final static String GOAL_USED_SEARCH_LABEL = "USED_SEARCH";
}
