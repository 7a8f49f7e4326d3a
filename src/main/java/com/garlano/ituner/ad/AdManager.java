/*
 * Coordinates the interstitial, banner and audio ad wrappers as one shared instance that follows
 * the activity lifecycle. onCreate registers a purchase receiver, creates or reuses the wrappers,
 * moves to Initialized and, for the free version, asks the server for network orders. onStart
 * moves to Running and passes the static priority arrays, refresh time and container views to the
 * wrappers. onStop returns to Initialized, onDestroy to NotInitialized and drops the wrappers.
 * isInitialized and isRunning check both the state and VersionManager's free flag, so a paid
 * version never reports either.
 */
package com.garlano.ituner.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.garlano.ituner.MyApplication;

import com.garlano.ituner.ad.audio.AudioAdWrapper;
import com.garlano.ituner.ad.banners.BannerWrapper;
import com.garlano.ituner.ad.interstitials.InterstitialWrapper;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.version.VersionManager;
import com.millennialmedia.MMSDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    private static final String TAG = AdManager.class.getSimpleName();
    /**
     * 60 * 1000 = 60000; the interstitial default below is twice that, 120000.
     */
    private static final int DEFAULT_BANNER_REFRESH = 60 * 1000;
    /**
     * Public and read only in onStart, so a change reaches the interstitial wrapper at its next
     * start.
     */
    public int mInterstitialRefreshTime = 2 * DEFAULT_BANNER_REFRESH;
    public int mBannerRefreshTime = DEFAULT_BANNER_REFRESH;
	public  static final String NETWORK_ADMOB = "admob_2";
	public  static final String NETWORK_ADMOB_PREMIUM = "admob";
	public  static final String NETWORK_AMAZON = "amazon";
	public  static final String NETWORK_FACEBOOK = "facebook";
	public  static final String NETWORK_SMAATO = "smaato";
	public  static final String NETWORK_MOPUB = "mopub";
    public  static final String NETWORK_TAPPX = "tappx";
    public  static final String NETWORK_AUDIO_TRITON = "triton";
    public  static final String NETWORK_AUDIO_BRAVOTRA = "bravotra";

	// Default orders, replaced once the server sends its priorities
	private static       String[] mInterstitialPriorities = new String[] { NETWORK_ADMOB_PREMIUM, NETWORK_ADMOB, NETWORK_AMAZON, NETWORK_FACEBOOK };
	private static       String[] mBannerPriorities 	  = new String[] { NETWORK_ADMOB_PREMIUM, NETWORK_ADMOB, NETWORK_AMAZON, NETWORK_FACEBOOK };
    /**
     * The server callback reads only the "banner" and "interstitial" keys, so this audio order
     * always stays as written here.
     */
    private static       String[] mAudioAdsPriorities     = new String[] { NETWORK_AUDIO_BRAVOTRA, NETWORK_AUDIO_TRITON };

	private Activity 	 		   mActivity;
	private AdPrioritiesRetrivedListener 	 mAdPrioritiesRetrivedListener;
	private BannerWrapper 	 	   mBannerWrapper;
	private InterstitialWrapper    mInterstitialWrapper;
    private AudioAdWrapper mAudioAdWrapper;
	private int 		 		   mContainerRes;
    private int                    mAudioContainerRes;
	private State 		 		   mState 		   = State.NotInitialized;

	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static AdManager sInstance;

	/**
	 * Calls onStop, so the state drops to Initialized and every wrapper stops, but the wrappers
	 * are kept until onDestroy.
	 */
	private final BroadcastReceiver mPurchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onStop();
		}
	};

	/**
	 * onCreate sets Initialized, onStart sets Running, onStop goes back to Initialized and
	 * onDestroy to NotInitialized.
	 */
	private enum State {
	    NotInitialized,
	    Initialized,
	    Running
	}

	public interface AdPrioritiesRetrivedListener {
		void onAdPrioritiesRetrived(JSONObject objects);
		void onUnknownError(VolleyError error);
	}
	
	public AdManager() {
		// The new arrays take effect only on the next onStart, because the wrappers receive
		// priorities there and not afterwards. A missing list keeps the order in use.
		mAdPrioritiesRetrivedListener = new AdPrioritiesRetrivedListener() {
			@Override
			public void onAdPrioritiesRetrived(JSONObject objects) {
				// A null response leaves both arrays unchanged.
				if (objects != null) {
					mBannerPriorities = toArray(objects.optJSONArray("banner"), mBannerPriorities);
					mInterstitialPriorities = toArray(objects.optJSONArray("interstitial"), mInterstitialPriorities);
				}
			}

			@Override
			public void onUnknownError(VolleyError error) {
				Log.e(TAG, "ad priorities not retrieved", error);
			}
		};
	}

	/**
	 * Copies the server list in order, e.g. ["mopub","admob"] becomes {"mopub","admob"}; an empty
	 * JSON array gives an empty array, replacing the current order with no networks, while a null
	 * array keeps current.
	 */
	private static String[] toArray(JSONArray networks, String[] current) {
		if (networks == null) {
			return current;
		}
		String[] array = new String[networks.length()];
		for (int i = 0; i < array.length; i++) {
			array[i] = networks.optString(i);
		}
		return array;
	}
	
	public static AdManager getInstance() {
		if (sInstance == null) {
			sInstance = new AdManager();
		}
		
		return sInstance;
	}

	/**
	 * False while Running, as it tests only for Initialized.
	 */
	public boolean isInitialized() {
	    if (mState == State.Initialized && VersionManager.getInstance().isFree()) {
	    	return true;
	    }
		return false;
	}
	
	public boolean isRunning() {
		if (mState == State.Running && VersionManager.getInstance().isFree()) {
	    	return true;
	    }
		return false;
	}
	
	/**
	 * Can run again on the same instance: existing wrappers are reused and each gets onCreate
	 * again.
	 */
	public void onCreate(Activity activity, int container, int audioContainer) {

        try {
            MMSDK.initialize(activity);
        }catch (Exception e){// MMSDK initialization failures are ignored
        }

        // A purchase takes the ads off at once (isFree() is false from then on).
        MyApplication.getInstance().getLocalBroadcastManager().unregisterReceiver(mPurchaseReceiver);
        MyApplication.getInstance().getLocalBroadcastManager().registerReceiver(mPurchaseReceiver,
                new IntentFilter(BillingManager.IN_APP_SUCCESSFUL));

        this.mActivity = activity;
	    this.mContainerRes = container;
        this.mAudioContainerRes = audioContainer;

        if (mInterstitialWrapper == null) {
	    	mInterstitialWrapper = new InterstitialWrapper();
	    }
        
	    mInterstitialWrapper.onCreate();
	    
	    if (mBannerWrapper == null) {
	    	mBannerWrapper = new BannerWrapper();
	    }
	    
        mBannerWrapper.onCreate();

        if (mAudioAdWrapper == null) {
            mAudioAdWrapper = new AudioAdWrapper();
        }

        mAudioAdWrapper.onCreate();

	    // Set before the check below, which then depends only on the free flag.
	    mState = State.Initialized;
	    
	    if (isInitialized()) {
	    	// The reply lands asynchronously in the listener, so the first onStart may still use
	    	// the default orders.
	    	API.getAdNetworkPriorities(mActivity, mAdPrioritiesRetrivedListener);
	    }
	}

	public void onDestroy() {
	    // Wrappers are set to null after their onDestroy so the next onCreate builds new ones.
	    mState = State.NotInitialized;
        MyApplication.getInstance().getLocalBroadcastManager().unregisterReceiver(mPurchaseReceiver);
	    
	    if (mInterstitialWrapper != null) {
    		mInterstitialWrapper.onDestroy();
    		mInterstitialWrapper = null;
	    }
	    
        if (mBannerWrapper != null) {
    		mBannerWrapper.onDestroy();
    		mBannerWrapper = null;
	    }

        if (mAudioAdWrapper != null) {
            mAudioAdWrapper.onDestroy();
            mAudioAdWrapper = null;
        }
	}
	
	public void onStart() {
	    // Set to Running even with no activity or in a paid version; then nothing is started.
	    mState = State.Running;
	    if (mActivity != null && isRunning()) {
		    
	    	if (mInterstitialWrapper != null) {
				mInterstitialWrapper.onStart(mActivity, mInterstitialPriorities, mInterstitialRefreshTime);
			}
		    
		    ViewGroup vg = (ViewGroup) mActivity.findViewById(mContainerRes);
		    
		    // The banner starts only if the container view is found in the activity.
		    if (mBannerWrapper != null && vg != null) {
				mBannerWrapper.onStart(mActivity, vg, mBannerPriorities);
			}

            ViewGroup audioVg = (ViewGroup) mActivity.findViewById(mAudioContainerRes);

            // Unlike the banner, the audio wrapper starts even when audioVg is null.
            if (mAudioAdWrapper != null) {
                mAudioAdWrapper.onStart(mActivity, mAudioAdsPriorities, audioVg);
            }
		}
	}

	public void onStop() {
		// Wrappers stay in place so a later onStart restarts them without onCreate.
		mState = State.Initialized;

	    if (mInterstitialWrapper != null) {
	    	mInterstitialWrapper.onStop();
	    }
	    
        if (mBannerWrapper != null) {
			mBannerWrapper.onStop();
		}

        if (mAudioAdWrapper != null) {
            mAudioAdWrapper.onStop();
        }
	}
	
	/**
	 * Plays only while Running in the free version.
	 */
	public void playPreroll() {
        if (mAudioAdWrapper != null && isRunning()) {
            mAudioAdWrapper.playPreroll();
        }
	}

    public void showInterstitialForZapping() {
        if (mInterstitialWrapper != null && isRunning()) {
            mInterstitialWrapper.forceShowInterstitial();
        }
    }

    /**
     * Calls the audio wrapper's onDestroy but keeps the reference, so later onStart and onStop
     * calls still reach this same wrapper.
     */
    public void stopPreroll() {
        if (mAudioAdWrapper != null) {
            mAudioAdWrapper.onDestroy();
        }
    }

}
