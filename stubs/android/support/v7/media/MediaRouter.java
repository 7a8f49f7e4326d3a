/*
 * Stand-in for mediarouter-v7's MediaRouter (the artifact is not served; route discovery is the Play
 * services cast provider's). It offers two routes: the phone's own (default, selected at first) and
 * one for the stand-in cast device (CastDevice.STAND_IN in its extras), which matches any
 * cast-category selector. Selecting a route makes it the selected one first, then tells the
 * callbacks whose selector matches: onRouteUnselected for the old route, onRouteSelected for the new.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final RouteInfo mDefaultRoute = new RouteInfo("DEFAULT_ROUTE", null);
    private final RouteInfo mCastRoute;
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
    private RouteInfo mSelectedRoute = mDefaultRoute;

    private MediaRouter() {
        Bundle extras = new Bundle();
        CastDevice.STAND_IN.putInBundle(extras);
        mCastRoute = new RouteInfo("cast:" + CastDevice.STAND_IN.getDeviceId(), extras);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public final class RouteInfo {
        private final String mId;
        private final Bundle mExtras;

        RouteInfo(String id, Bundle extras) {
            mId = id;
            mExtras = extras;
        }

        public String getId() {
            return mId;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isDefault() {
            return this == mDefaultRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (isDefault()) {
                return false;
            }
            for (String category : selector.getControlCategories()) {
                if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                    return true;
                }
            }
            return false;
        }
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        routes.add(mDefaultRoute);
        routes.add(mCastRoute);
        return routes;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void selectRoute(RouteInfo route) {
        RouteInfo old = mSelectedRoute;
        if (route == old) {
            return;
        }
        mSelectedRoute = route;
        for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(mCallbacks.entrySet())) {
            if (old.matchesSelector(entry.getValue())) {
                entry.getKey().onRouteUnselected(this, old);
            }
            if (route.matchesSelector(entry.getValue())) {
                entry.getKey().onRouteSelected(this, route);
            }
        }
    }
}
