/*
 * Turns the JSON body of a native ad into a BravoTraNativeObject, reading the icon and main image
 * assets, five text assets, a trackers array and click_url. Every key is read with the strict get
 * methods, so any missing key or wrong type throws JSONException. That exception is logged and
 * turned into a null return, so callers must check for null.
 */
package com.bravotra.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BravoTraJsonParser {

    public static BravoTraNativeObject parseFeed(String json, final Native.InternalListener listener) {

        // Logs the whole raw response at debug level before parsing.
        Log.d(BravoTraJsonParser.class.getSimpleName(),json);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json);
            BravoTraNativeObject nativeAd = new BravoTraNativeObject();
            nativeAd.setIcon_url(jsonObj.getJSONObject("imageassets").getJSONObject("icon").getString("url"));
            nativeAd.setIcon_width(jsonObj.getJSONObject("imageassets").getJSONObject("icon").getInt("width"));
            nativeAd.setIcon_height(jsonObj.getJSONObject("imageassets").getJSONObject("icon").getInt("height"));

            nativeAd.setMain_url(jsonObj.getJSONObject("imageassets").getJSONObject("main").getString("url"));
            nativeAd.setMain_width(jsonObj.getJSONObject("imageassets").getJSONObject("main").getInt("width"));
            nativeAd.setMain_height(jsonObj.getJSONObject("imageassets").getJSONObject("main").getInt("height"));

            nativeAd.setText_headline(jsonObj.getJSONObject("textassets").getString("headline"));
            nativeAd.setText_description(jsonObj.getJSONObject("textassets").getString("description"));
            nativeAd.setText_cta(jsonObj.getJSONObject("textassets").getString("cta"));
            nativeAd.setText_rating(jsonObj.getJSONObject("textassets").getString("rating"));
            nativeAd.setText_advertiser(jsonObj.getJSONObject("textassets").getString("advertiser"));

            // Every tracker entry needs both type and url; trackers keep the array's order, and an
            // empty array gives an empty list.
            JSONArray jsonMainArray = jsonObj.getJSONArray("trackers");
            List<Tracker> tlist = new ArrayList<Tracker>();
            for (int i=0;i<jsonMainArray.length();i++){
                JSONObject object=jsonMainArray.getJSONObject(i);
                Tracker tr = new Tracker();
                tr.setType(object.getString("type"));
                tr.setUrl(object.getString("url"));
                tlist.add(tr);
            }
            nativeAd.setTrackerList(tlist);
            nativeAd.setClick_url(jsonObj.getString("click_url"));

            return nativeAd;
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.d("resException", ex.getMessage());
            // Any parse error discards the partly filled object, so callers get either a complete
            // object or null.
            return null;
        }
    }
}
