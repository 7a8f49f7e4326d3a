/*
 * Runs a radio text search and records search analytics. setSearchString tracks whether the user
 * is typing or deleting, and records the query once when deletion begins. close records the final
 * query, reports the search goal, and logs an Answers search event that includes the chosen radio
 * if there is one. getEntityItems strips generic words from the query, collapses whitespace, and
 * merges full-text and plain search results in order without repeats.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.garlano.ituner.analytics.Analytics;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.data.objects.AppSearchEventsObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SearchEntity extends NavigationEntity<RadioObject> {
    // ------------------------------------------------------------ FINALS

    private static final long serialVersionUID = 2102852115250329063L;

    // Generic words that are stripped from the query before searching
    private static final String STOPWORDS_REGEX = "radio|FM|AM|unknown|DAB|kbps|MHz|rádio|无线电|radyo|Радио|Радіо|ラジオ|라디오|rádió|रेडियो|Útvarp|Rozhlas|راديو|电台|電台";

    // ------------------------------------------------------------ VARS

    private String mSearchString = "";
    /**
     * True while the query is growing. It becomes false once a deletion has been recorded, so
     * further deletions do not record the same query again.
     */
    private boolean mTyping = true;

    // ------------------------------------------------------------ CONSTRUCTORS

    public SearchEntity(@Nullable Context context, int containerResourceId) {
        super(context, containerResourceId);
        mSearchString = "";
        mTyping = true;
    }

    public SearchEntity(@Nullable Context context, @NonNull NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
        super(context, nextEntity, containerResourceId);
        mSearchString = "";
        mTyping = true;
    }

    public SearchEntity(@Nullable Context context, @NonNull NavigationEntity<? extends NavigationEntityItem> nextEntity, @NonNull String searchString, int containerResourceId) {
        super(context, nextEntity, containerResourceId);
        mSearchString = searchString;
    }

    public SearchEntity(@Nullable Context context, @NonNull String searchString, int containerResourceId) {
        super(context, containerResourceId);
        mSearchString = searchString;
    }

    // ------------------------------------------------------------ METHODS

    public void setSearchString(@NonNull String searchString) {
        // Example: stored "jazz", new "jaz" is shorter and mTyping is true, so "jazz" is recorded
        // and mTyping becomes false. Then "ja" records nothing, and typing "jaz" again sets
        // mTyping back to true.
        if(searchString.length() < mSearchString.length()){
            if(mTyping){
                AppSearchEventsObject.registerSearchEvent(getContext(), mSearchString);
                mTyping = false;
            }
        } else {
            mTyping = true;
        }

        // Only the stored copy is trimmed, so later length checks compare a raw new string against
        // a trimmed old one.
        mSearchString = searchString.trim();
    }

    public void close(@Nullable NavigationEntityItem selectedItem) {
        // The query is recorded here even if setSearchString already recorded the same string.
        AppSearchEventsObject.registerSearchEvent(getContext(), mSearchString);
        AnalyticsManager.getInstance().reportGoalReached(Analytics.GOAL_USED_SEARCH_LABEL, Analytics.GOAL_USED_SEARCH, R.string.pref_key_goal_used_search);

        SearchEvent event = new SearchEvent();
        event.putQuery(mSearchString);

        if (selectedItem != null) {
            // The chosen radio is stored as one attribute made of its title and subtitle joined by
            // a space.
            event.putCustomAttribute("Chosen Radio", selectedItem.getTitle(true) + " " + selectedItem.getSubTitle(true));
        }

        Answers.getInstance().logSearch(event);

    }

    @Override
    public boolean isRefreshable() {
        return false;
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
    public Fragment getFragment() {
        return new NavigationListFragment(this);
    }

    @Override
    public List<RadioObject> getEntityItems(Bundle arguments) {
        // A null or empty query returns null, not an empty list.
        if(mSearchString != null && !mSearchString.isEmpty()) {
            // The match is case-sensitive and has no word boundaries. Example: "Rock FM radio"
            // becomes "Rock  " and then "Rock " after whitespace is collapsed; the trailing space
            // stays because nothing trims it again.
            String excludedWords = mSearchString.replaceAll(STOPWORDS_REGEX, "");
            excludedWords = excludedWords.replaceAll("\\s+", " ");

            // Full-text results come first, and plain-search results are added only if they are
            // not already present, as judged by RadioObject's equals and hashCode.
            LinkedHashSet<RadioObject> radios = new LinkedHashSet<>();

            List<RadioObject> searchedRadios = RadioObject.searchForStringFTS(excludedWords);
            if (searchedRadios != null) {
                radios.addAll(searchedRadios);
            }

            List<RadioObject> queriedRadios = RadioObject.searchForString(excludedWords);
            if (queriedRadios != null) {
                radios.addAll(queriedRadios);
            }

            return new ArrayList<RadioObject>(radios);
        }
        return null;
    }

    @Override
    public String getTitle() {
        Context context = getContext();
        if(context == null) {
            return "";
        }

        // The title inserts the stored, trimmed query into the localized search title.
        return context.getString(R.string.trans_title_search, mSearchString);
    }
}
