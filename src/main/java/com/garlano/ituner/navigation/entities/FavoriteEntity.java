/*
 * Builds one flat list of rows from several sources, each chosen by a SECTION_* id. The sources
 * are stored favourites and recents, records, backend recommendation lists, the closest radios,
 * and a RadioEntity for popular radios. getEntityItems walks mSections in order and asks
 * getSectionItems for each section's rows. It skips empty sections, and when there are several
 * sections it puts a MenuEntityItem header first. The header can open a copy of this entity that
 * holds only that section, with no limit. The flags mLimitSections and mTypes also shape what some
 * sources return.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.Playable;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.RecordObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of Home or Favourites: a list made of sections (recents, favourites, records and the
 * discovery lists), each under a header row when there is more than one section. Favourites and
 * recents are read for the given UserSelectedEntitiesObject types.
 */
public class FavoriteEntity extends NavigationEntity<NavigationEntityItem> {

	private static final long serialVersionUID = 1378224604118720519L;

	// Section ids as FavoriteTabsEntity.Factory passes them; 0 and 1 are the subtypes themselves.
	public static final int SECTION_FAVORITES = UserSelectedEntitiesObject.SUBTYPE_FAVORITE;
	public static final int SECTION_RECENTS = UserSelectedEntitiesObject.SUBTYPE_RECENT;
	public static final int SECTION_RECOMMENDED = 2;
	public static final int SECTION_RECORDS = 3;
	public static final int SECTION_NEAR_ME = 4;
	public static final int SECTION_MOST_POPULAR = 5;
	public static final int SECTION_YOU_MAY_LIKE = 6;

	/** Rows per section when the sections are limited (Home). */
	public static final int SECTION_LIMIT = 5;

	/**
	 * Also switches the near-me and most-popular sources to their limited queries, not only the
	 * subList cut.
	 */
	private final boolean mLimitSections;
	private final boolean mShowMoreLinks;
	/**
	 * Any id that is not handled in getSectionItems yields no rows, so it is skipped.
	 */
	private final int[] mSections;
	private final int[] mTypes;
	private final String mTitle;
	/**
	 * The container where a header's "more" entity and the popular RadioEntity are shown.
	 */
	private final int mContentContainerId;

	/**
	 * @param limitSections      each section shows at most SECTION_LIMIT rows
	 * @param showMoreLinks      a tap on a section header opens the whole section in contentContainerId
	 * @param sections           SECTION_* ids, in the order shown
	 * @param types              UserSelectedEntitiesObject.TYPE_* values of the favourites and recents
	 */
	public FavoriteEntity(Context context, boolean limitSections, boolean showMoreLinks, int[] sections, int[] types,
			String title, int containerResourceId, int contentContainerId) {
		super(context, containerResourceId);
		mLimitSections = limitSections;
		mShowMoreLinks = showMoreLinks;
		mSections = sections;
		mTypes = types;
		mTitle = title;
		mContentContainerId = contentContainerId;
	}

	/**
	 * Tells the favourites and recents lists (and the car player) that the rows changed.
	 */
	public static void notifyChange(Context context, String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	@Override
	public List<NavigationEntityItem> getEntityItems(Bundle args) {
		// The context is transient; a restored entity reads its strings and lists through the
		// application.
		Context context = getContext() != null ? getContext() : MyApplication.getInstance();
		List<NavigationEntityItem> items = new ArrayList<NavigationEntityItem>();
		// The headers and rows of all sections end up in one list, in the order of mSections.
		for (int section : mSections) {
			List<? extends NavigationEntityItem> rows = getSectionItems(context, section);
			if (rows == null || rows.isEmpty())
				continue;
			// A single section has no header, which is what the "more" entities built below
			// produce.
			if (mSections.length > 1) {
				NavigationEntity<?> more = null;
				if (mShowMoreLinks) {
					// The "more" entity has limitSections and showMoreLinks set to false and holds
					// one section. Its whole section is therefore shown without a header, and it
					// cannot nest further.
					more = new FavoriteEntity(context, false, false, new int[] {section}, mTypes,
							getSectionTitle(context, section), mContentContainerId, mContentContainerId);
				}
				// The header's parent is this entity, so a tap copies this entity's filters (such
				// as the country) into the "more" entity.
				items.add(new MenuEntityItem(null, getSectionTitle(context, section), this, more));
			}
			// Example: with limits on, eight recents become the first five, and three stay three.
			// subList is a view of rows, not a copy.
			items.addAll(mLimitSections && rows.size() > SECTION_LIMIT ? rows.subList(0, SECTION_LIMIT) : rows);
		}
		return items;
	}

	private List<? extends NavigationEntityItem> getSectionItems(Context context, int section) {
		switch (section) {
			case SECTION_FAVORITES:
			case SECTION_RECENTS:
				// Here the section id is passed directly as the subtype, which is why
				// SECTION_FAVORITES and SECTION_RECENTS equal the subtype constants.
				List<UserSelectedEntitiesObject> rows = UserSelectedEntitiesObject.getAll(section, mTypes);
				if (rows == null)
					return null;
				List<Playable> playables = new ArrayList<Playable>();
				for (UserSelectedEntitiesObject row : rows) {
					// Rows whose database object cannot be loaded are dropped, so the shown list
					// can be shorter than the stored one.
					Playable playable = row.getDBObject();
					if (playable != null)
						playables.add(playable);
				}
				return playables;
			case SECTION_RECORDS:
				// mTypes decides which records set is used: records with music only when
				// TYPE_MUSIC is among the types.
				return hasType(UserSelectedEntitiesObject.TYPE_MUSIC) ? RecordObject.getAllWithMusic() : RecordObject.getAllWithoutMusic();
			case SECTION_RECOMMENDED:
				return API.getRecommendedList(context);
			case SECTION_YOU_MAY_LIKE:
				return API.getYouMayLikeList(context);
			case SECTION_NEAR_ME:
				return mLimitSections ? RadioObject.getClosest(SECTION_LIMIT) : RadioObject.getClosest();
			case SECTION_MOST_POPULAR:
				RadioEntity popular = new RadioEntity(context, mContentContainerId);
				// Passes this entity's filters on, so the popular list follows the same country
				// filter that the section title shows.
				popular.setFilters(this);
				Bundle limit = new Bundle();
				// -1 asks RadioEntity for no limit when sections are not limited.
				limit.putLong(RadioEntity.BUNDLE_LIMIT_ARG, mLimitSections ? SECTION_LIMIT : -1);
				return popular.getEntityItems(limit);
			default:
				return null;
		}
	}

	private boolean hasType(int type) {
		for (int t : mTypes) {
			if (t == type)
				return true;
		}
		return false;
	}

	private String getSectionTitle(Context context, int section) {
		// The country is read only for the most-popular title in the default branch.
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		switch (section) {
			case SECTION_FAVORITES:
				return context.getString(R.string.trans_section_favorites);
			case SECTION_RECENTS:
				return context.getString(R.string.trans_section_recents);
			case SECTION_RECORDS:
				return context.getString(R.string.trans_section_records);
			case SECTION_RECOMMENDED:
				return context.getString(R.string.trans_section_recommended);
			case SECTION_YOU_MAY_LIKE:
				return context.getString(R.string.trans_section_you_may_like);
			case SECTION_NEAR_ME:
				return context.getString(R.string.trans_title_near_me);
			default:
				// The default branch also covers SECTION_MOST_POPULAR. It uses the formatted
				// string with the country's name, or the variant without arguments when there is
				// no country filter.
				return country != null ? context.getString(R.string.trans_title_most_popular, country.mName)
						: context.getString(R.string.trans_title_most_popular_no_args);
		}
	}

	@Override
	public boolean isRefreshable() {
		// Refreshable because favourites, recents and the backend lists change over time.
		return true;
	}

	@Override
	public boolean isFilterable() {
		return false;
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.row_icon_and_text;
	}

	@Override
	public String getTitle() {
		// The title comes from the constructor instead of a resource, so it is set when the entity
		// is built.
		return mTitle;
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
