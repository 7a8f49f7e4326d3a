/*
 * Hands out a wrapper's URLs one at a time through a cursor that starts at zero and only moves
 * forward, with a flag recording whether one of them played.
 */
package com.garlano.ituner.media;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of candidate URLs for a stream and iterates through them in order.
 */
public class URLWrapper {

	private final static String TAG = URLWrapper.class.getSimpleName();

	public List<String> mURLs = new ArrayList<>();
	/**
	 * Index of the URL getNextURL returns next; with two URLs the calls return index 0, then 1,
	 * then null once the index reaches 2.
	 */
	private int mCurrentIndex = 0;
	private boolean mDidPlay = false;
	
	public URLWrapper(String url) {
		this.mURLs.add(url);
	}

	public URLWrapper(List<String> urls) {
		// A null list leaves the wrapper empty, so hasNext is false from the start.
		if (urls != null) {
			this.mURLs.addAll(urls);
		}
	}

	public boolean didPlay() {
		return this.mDidPlay;
	}
	
	public String getNextURL() {
		if (this.mURLs != null && hasNext()) {
			String nextURL = this.mURLs.get(this.mCurrentIndex);
			this.mCurrentIndex++;
			return nextURL;
		}
		return null;
	}

	public boolean hasNext() {
		// Logs the cursor and size at error level on every call.
		Log.e(TAG, "mCurrentIndex: " + mCurrentIndex + " < mURLs.size(): " + mURLs.size());
		return this.mCurrentIndex < this.mURLs.size();
	}

	public void setDidPlay(boolean didPlay) {
		this.mDidPlay = didPlay;
	}
}
