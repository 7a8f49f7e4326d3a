/*
 * Callbacks for a banner view's load, error, click, close and finish, and a boolean hook taking
 * custom events as JSON.
 */
package com.bravotra.sdk;

import android.view.View;

import org.json.JSONArray;

public interface BannerListener {

    public void onBannerLoaded(View banner);
    public void onBannerError(View banner, Exception e);
    public boolean onCustomEvent(JSONArray customEvents);
    public void onBannerClicked(View banner);
    public void onBannerClosed(View banner);
    public void onBannerFinished(View banner);
}
