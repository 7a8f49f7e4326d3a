/*
 * Shows a listing's web view full screen for the location context named in the launch intent,
 * falling back to the current context. If neither context exists, it records an error and closes.
 * A preloaded wrapper from the context is reused unless another activity holds it, in which case a
 * new one is created. The ListingMargin and BackgroundColor content options are then applied, and
 * a listingShown event is recorded on the service thread. onDestroy detaches the wrapper so a
 * later instance can reuse it.
 */
package com.pelvera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.pelvera.R;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.util.Map;

/**
 * Activity for listings
 */
@TargetApi(19)
public final class ListingActivity extends Activity {

	private static final String TAG = "PopupActivity";

	private ListingWebViewWrapper mWebView;

	/**
	 * Listing Activity Intent Parameters
	 */
	static final class Intents {
		/** The id of the Listing to show */
		public static final String CONTEXT_IDENTIFIER  = "contextIdentifier";
	}

	static final class ContentOptions {
		public static final String BACKGROUND_COLOR = "BackgroundColor";
		public static final String LISTING_MARGIN = "ListingMargin";
	}

	/**
	 * Accepts "#RRGGBB" or a nine-character form with alpha last, which is rotated into
	 * Color.parseColor's #AARRGGBB: "#11223344" becomes "#44112233". Null, any other length or
	 * invalid hex give white, and invalid hex is also recorded as a TrackedError.
	 */
	private int parseColor(String colorString) {
		if (colorString == null || (colorString.length() != 7 && colorString.length() != 9)) {
			return Color.WHITE;
		}

		if (colorString.length() == 9) {
			colorString = "#" + colorString.substring(7, 9) + colorString.substring(1, 7);
		}

		try {
			return Color.parseColor(colorString);
		} catch (IllegalArgumentException e) {
			new TrackedError(e).record();
		}
		return Color.WHITE;
	}

	public void close() {
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// mWebView is null when onCreate closed early, and results are then dropped.
		if (mWebView != null) {
			mWebView.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back press always closes the listing and returns to the underlying Activity
		close();
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("AddJavascriptInterface")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_popup);
		final String contextIdentifier = getIntent().getStringExtra(Intents.CONTEXT_IDENTIFIER);

		LocationContextImpl context = XoneService.getInstance().getLocationContext(contextIdentifier);

		// With no context, the error is recorded on the service thread and the activity closes
		// before touching any view.
		if (context == null) {
			context = XoneService.getInstance().getCurrentLocationContext();
			if (context == null) {
				XoneService.runOnServiceThread(new Runnable() {
					@Override
					public void run() {
						new TrackedError(new RuntimeException("ListingActivity loaded without an available context")).record();
					}
				});
				close();
				return;
			}
		}

		mWebView = context.getWebViewWrapper();
		// A view can have only one parent, so a wrapper still held by another activity is not
		// reused and a fresh instance is built instead.
		if (mWebView == null || mWebView.isAttachedToActivity()) {
			if (mWebView == null) {
				DebugLog.i(TAG, "No preloaded webView.  Will load in activity");
			} else {
				DebugLog.e(TAG, "WebView Already attached to another activity.  Will load new instance in activity to prevent crash");
			}

			try {
				mWebView = ListingWebViewWrapper.create(this, context);
			} catch (final IOException e) {
				new TrackedError(e).record();
				close();
				return;
			}
		}
		mWebView.attachToActivity(this);
		final LinearLayout webviewContainerLayout = (LinearLayout)findViewById(R.id.webViewContainer);
		// The MATCH_PARENT params given here are the object later cast to
		// LinearLayout.LayoutParams for margins.
		webviewContainerLayout.addView(mWebView.getWebView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		final Map<String, String> contentOptions = context.getContentOptions();
		if(contentOptions != null) {
			String listingMarginString = contentOptions.get(ContentOptions.LISTING_MARGIN);
			if(listingMarginString != null) {
				try {
					int listingMargin = Integer.parseInt(listingMarginString);
					// Only positive margins are applied, equally on all four sides; non-numeric
					// text is recorded as an error and leaves no margin.
					if(listingMargin > 0) {
						LinearLayout.LayoutParams webviewLayoutParams = (LinearLayout.LayoutParams)mWebView.getWebView().getLayoutParams();
						webviewLayoutParams.setMargins(listingMargin, listingMargin, listingMargin, listingMargin);
					}
				} catch(final NumberFormatException e) {
					new TrackedError(e).record();
				}
			}
			
			// A missing BackgroundColor gives white, but with no content options at all the
			// background is left unchanged.
			final String backgroundColorString = contentOptions.get(ContentOptions.BACKGROUND_COLOR);
			mWebView.getWebView().setBackgroundColor(parseColor(backgroundColorString));
		}
		
		// The anonymous Runnable can only capture an effectively final local, and context may be
		// reassigned above.
		final LocationContextImpl finalContext = context;
		XoneService.runOnServiceThread(new Runnable() {

			@Override
			public void run() {
				new TrackedEvent("listingShown")
					.addParam("venueId", contextIdentifier)
					.addParam("url", finalContext.getContentUrl())
					.record();
			}
			
		});
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			// Detaching frees the wrapper so a later ListingActivity can reuse it instead of
			// building a new one.
			mWebView.detachFromActivity();
		}
	}
}
