/*
 * Supplies the bundled music tracks for a navigation list. It parses a JSON array from the app's
 * assets into BundledMusic objects, sorts them and links each one to its neighbours as next and
 * previous playables. It uses no filters or network, is filterable but not refreshable, and shows
 * its rows with the row_toggle layout through BundledMusicNavigationListFragment.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.BundledMusic;
import com.garlano.ituner.navigation.fragments.BundledMusicNavigationListFragment;
import com.garlano.itunerlib.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundledMusicEntity extends NavigationEntity<BundledMusic> {

	private static final long serialVersionUID = 3452018825802442875L;

	public BundledMusicEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}
	
	public BundledMusicEntity(Context context, NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
		super(context, nextEntity, containerResourceId);
	}

	/**
	 * Returns an empty list when there is no context, as happens after deserialization drops the
	 * transient context. It also returns an empty list when reading or parsing fails; the
	 * IOException or JSONException is only printed.
	 */
	@Override
	public List<BundledMusic> getEntityItems(Bundle args) {
		try {
			List<BundledMusic> bundledList = new ArrayList<BundledMusic>();

			Context context = getContext();
			if (context == null)
				return bundledList;

			InputStream in;
			in = context.getAssets().open("music.json");
			int size = in.available();
			byte[] buffer = new byte[size];
		
			// readFully fills the whole buffer or throws EOFException, which the IOException
			// handler below catches.
			new DataInputStream(in).readFully(buffer);
			in.close();
			String jsonStr = new String(buffer, "UTF-8");
			
			JSONArray list = new JSONArray(jsonStr);
			
			for (int i = 0; i < list.length(); i++) {
				// optJSONObject gives null for array entries that are not objects, so those
				// entries are skipped. Missing keys fall back to 0, empty strings or false.
				JSONObject obj = list.optJSONObject(i);
				if (obj != null)
				{
					BundledMusic bundle = new BundledMusic();
					 bundle.mId       = obj.optLong("id", 0);
					bundle.mTitle     = obj.optString("title", "");
					bundle.mArtist    = obj.optString("author", "");
					bundle.mImageUrl  = obj.optString("image", "");
					bundle.mFileName  = obj.optString("filename", "");
					bundle.mWikiUrl   = obj.optString("wikipedia", "");
					bundle.mFreeVersion = obj.optBoolean("free", false);
					bundledList.add(bundle);
				}
			}

			// Sorting uses BundledMusic's natural ordering and must happen before the linking
			// below, so that next and previous follow the sorted order.
			Collections.sort(bundledList);

			// Set the next and previous playables for every element
			if (bundledList != null) {
				// Example with sorted items A, B, C: A.next=B, B.prev=A, B.next=C, C.prev=B. The
				// loop gives the first item no previous and the last item no next.
				for (int i = 0; i < bundledList.size(); i++) {
					BundledMusic playable = bundledList.get(i);
					if (i+1 < bundledList.size()) {
						playable.setNextPlayable(bundledList.get(i+1));
						bundledList.get(i+1).setPreviousPlayable(playable);
					}
				}
			}

			return bundledList;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new ArrayList<BundledMusic>();
	}

	@Override
	public boolean isRefreshable() {
		return false;
	}
	
	@Override
	public boolean isFilterable() {
		return true;
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.row_toggle;
	}

	@Override
	public String getTitle() {
		if (getContext() != null){
			return getContext().getString(R.string.trans_title_bundled_music);
		} else {
			return "";
		}
	}

	@Override
	public Fragment getFragment() {
		return new BundledMusicNavigationListFragment(this);
	}
}
