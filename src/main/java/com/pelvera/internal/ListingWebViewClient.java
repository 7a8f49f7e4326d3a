package com.pelvera.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Custom WebViewClient used by listing web views.
 */
class ListingWebViewClient extends WebViewClient {

	private String[] mWhitelistUrls;
	private Activity mActivity;

	/**
	 * Constructor.
	 * @param whitelistUrls array of strings to use for url whitelist
	 */
	public ListingWebViewClient(final String[] whitelistUrls) {
		mWhitelistUrls = whitelistUrls;
	}

	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
	}

	public void setActivity(final Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

		// With no activity attached, returning true blocks every navigation, because nothing could
		// start an outside app.
		if (mActivity == null) {
			XoneService.runOnServiceThread(new Runnable() {
				@Override
				public void run() {
					new TrackedError(
							new RuntimeException("No valid activity attached to ListingJavascriptInterface")).record();
				}
			});
			return true;
		}

		// use external scheme to force opening outside Xone webview.
		Uri uri = Uri.parse(url);
		Uri appUri = null;
		
		if (uri.getScheme().equals("external")) {
			appUri = uri.buildUpon().scheme("http").build();
		} else if (uri.getScheme().equals("fb")) {
			Integer profileId = null;
			try {
				// A non-numeric host leaves profileId null, and the browser link is used with the
				// raw host instead. A numeric host is reformatted, so "0042" becomes "42".
				profileId = Integer.parseInt(uri.getHost());
			} catch (Exception e) {
			}
			if (profileId != null && CapabilitiesManager.hasFacebook(mActivity)) {
				appUri = Uri.parse(String.format(
						ConfigManager.getInstance().facebookProfileLinkFormatString
						, Integer.toString(profileId.intValue())));
			} else {
				appUri = Uri.parse(String.format(
						ConfigManager.getInstance().facebookBrowserLinkFormatString
						, uri.getHost()));
			}
		} else if (uri.getScheme().equals("twitter")) {
			if (CapabilitiesManager.hasTwitter(mActivity)) {
				appUri = Uri.parse(String.format(
						ConfigManager.getInstance().twitterProfileLinkFormatString
						, uri.getHost()));
			} else {
				appUri = Uri.parse(String.format(
						ConfigManager.getInstance().twitterBrowserLinkFormatString
						, uri.getHost()));
			}
		} else if (uri.getScheme().equals("instagram")) {
			if (CapabilitiesManager.hasInstagram(mActivity)) {
				appUri = Uri.parse(String.format(
						ConfigManager.getInstance().instagramProfileLinkFormatString
						, uri.getHost()));
			} else {
				appUri = Uri.parse(String.format(
						ConfigManager.getInstance().instagramBrowserLinkFormatString
						, uri.getHost()));
			}
		} else if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
			// Pages on a host off the whitelist open outside, so only whitelisted pages reach the
			// listing's JavaScript bridge.
			appUri = uri;
			for (String whitelistUrl : mWhitelistUrls) {
				if (uri.getHost() != null && uri.getHost().equalsIgnoreCase(Uri.parse(whitelistUrl).getHost())) {
					appUri = null;
				}
			}
		}
		
		// Returning true stops the web view from loading the url itself. Whitelisted pages and
		// unmapped schemes return false and load inside the web view.
		if (appUri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
			mActivity.startActivity(intent);
			return true;
		} else {
			return false;
		}

	}
}
