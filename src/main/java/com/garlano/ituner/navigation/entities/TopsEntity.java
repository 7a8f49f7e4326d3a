/*
 * Fetches a country's top-music feed as JSON and turns it into playable MusicObject items.
 * getEntityItems builds the URL from the country filter's code, queues a Volley request, and
 * blocks the calling thread for up to ten seconds on a RequestFuture. parseResult maps each feed
 * entry to a MusicObject. The resulting list is then linked into a next/previous playback chain. A
 * missing context, a missing country, or any request or parse failure yields an empty list.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.garlano.ituner.data.RequestsManager;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.MusicObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopsEntity extends NavigationEntity<MusicObject> {
    // ------------------------------------------------------------ FINALS

    private static final long serialVersionUID = 8259086035689659980L;

    // ------------------------------------------------------------ CONSTRUCTORS

    public TopsEntity(@Nullable Context context, int containerResourceId) {
        super(context, containerResourceId);
    }

    public TopsEntity(@Nullable Context context, @NonNull NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
        super(context, nextEntity, containerResourceId);
    }

    // ------------------------------------------------------------ METHODS


    private List<MusicObject> parseResult(JSONObject jsonObject) throws JSONException {
        // Any missing key or index throws a JSONException, which abandons the whole list rather
        // than skipping the bad entry.
        List<MusicObject> musicObjects = new ArrayList<>();

        JSONObject feed = jsonObject.getJSONObject("feed");
        JSONArray entries = feed.getJSONArray("entry");

        for(int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);

            String name = entry.getJSONObject("im:name").getString("label");

            JSONArray imArray = entry.getJSONArray("im:image");
            // Takes the third image entry, so an entry with fewer than three images throws. The
            // size replace below only changes URLs that contain "170x170".
            String imageUrl = imArray.getJSONObject(2).getString("label");
            // Request the larger artwork size
            imageUrl = imageUrl.replace("170x170", "225x225");

            JSONArray linkArray = entry.getJSONArray("link");
            // The iTunes link and the stream link are taken by position: link 0 and link 1
            // respectively.
            String itunesUrl = linkArray.getJSONObject(0).getJSONObject("attributes").getString("href");
            String streamUrl = linkArray.getJSONObject(1).getJSONObject("attributes").getString("href");

            long identifier = entry.getJSONObject("id").getJSONObject("attributes").getLong("im:id");
            String artist = entry.getJSONObject("im:artist").getString("label");

            MusicObject musicObject = new MusicObject();
            musicObject.mId = identifier;
            musicObject.mName = name;
            musicObject.mImageUrl = imageUrl;
            musicObject.mItunesUrl = itunesUrl;
            musicObject.mStreamUrl = streamUrl;
            musicObject.mArtist = artist;

            musicObjects.add(musicObject);
        }

        return musicObjects;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_tops_item;
    }

    @Override
    public Fragment getFragment() {
        return new NavigationListFragment(this);
    }

    @Override
    public List<MusicObject> getEntityItems(Bundle arguments) {
        Context context = getContext();
        // Starting with an empty list means a missing context or country, or a failed request,
        // still returns a non-null, empty list.
        List<MusicObject> result = new ArrayList<>();

        CountryObject country = (CountryObject) mFilters.get(CountryObject.class);

        if (context != null && country != null) {
            String url = context.getString(R.string.url_tops_list, country.mCode);

            RequestFuture<JSONObject> futureResult = RequestFuture.newFuture();
            // The future serves as both the success and the error listener, so get either returns
            // the response or throws ExecutionException when Volley reports an error.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, futureResult, futureResult);
            RequestsManager.getInstance().addToRequestQueue(jsonRequest);

            try {
                // Waits at most ten seconds. On timeout, TimeoutException is thrown and caught
                // below.
                JSONObject jsonObject = futureResult.get(10, TimeUnit.SECONDS);
                result = parseResult(jsonObject);
            } catch (JSONException | InterruptedException | TimeoutException | ExecutionException e) {
                // Failures are only printed. result keeps its empty list because the assignment
                // above runs only after both the request and the parse succeed.
                e.printStackTrace();
            }
        }


        if(result != null) {
            for(int i = 0; i < result.size(); i++) {
                MusicObject musicObject = result.get(i);

                // Each item is chained both ways to the following one; the last item gets no next
                // playable.
                if(i + 1 < result.size()) {
                    // Example with A, B, C: A.next=B, B.prev=A, B.next=C, C.prev=B. This loop
                    // never sets a previous item for A.
                    musicObject.setNextPlayable(result.get(i + 1));
                    result.get(i + 1).setPreviousPlayable(musicObject);
                }
            }
        }

        return result;
    }

    @Override
    public String getTitle() {
        Context context = getContext();
        if(context == null) {
            return "";
        }

        // Uses the country name in the title when a country filter is set, and otherwise falls
        // back to the title without arguments.
        CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
        if(country != null) {
            return context.getString(R.string.trans_title_tops, country.mName);
        }
        return context.getString(R.string.trans_title_tops_no_args);
    }
}
