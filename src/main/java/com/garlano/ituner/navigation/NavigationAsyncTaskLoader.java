package com.garlano.ituner.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.NavigationEntityItem;

import java.util.List;

/**
 * Loader that creates a NavigationEntityItem List
 */
public class NavigationAsyncTaskLoader<T extends NavigationEntityItem> extends AsyncTaskLoader<List<T>> {

    /**
     * Bundle used to pass information between the class and it's NavigationListFragment
     */
    protected Bundle mArgs;

    /**
     * NavigationEntity that has the NavigationEntityItems code itself
     */
    protected NavigationEntity<T> mObject;

    /**
     * Results obtained from last loadInBackground()
     */
    protected List<T> mLastResult;

    /**
     * Creates a loader that builds its NavigationEntityItem List from the given entity
     * @param context   Activity that contains the Navigation Entity
     * @param args      Bundle used to pass information between the class and it's NavigationListFragment
     * @param object    NavigationEntity that has the NavigationEntityItems code itself
     */
    public NavigationAsyncTaskLoader(Context context, Bundle args, NavigationEntity<T> object) {
        super(context);
        mArgs = args;
        mObject = object;
    }

    /**
     * Used to generate a new List of NavigationEntityItems with the given parameters
     * @param args  Bundle used to pass information between the class and it's NavigationListFragment
     * @return      Generated List
     */
    protected List<T> buildList(Bundle args) {
        // Subclasses can override this to build the list differently. By default the entity builds
        // it from the loader's own arguments.
        return mObject.getEntityItems(args);
    }

    /**
     * Gets the Bundle used to pass information between the class and it's NavigationListFragment
     * @return      The Bundle
     */
    public Bundle getArgs() {
        return mArgs;
    }

    @Override
    public List<T> loadInBackground() {
        // Runs on a worker thread. The result is cached so that a later start can deliver it again
        // without rebuilding it.
        mLastResult = buildList(mArgs);
        return mLastResult;
    }

    @Override
    protected void onStartLoading() {
        // Once a result exists, a restart delivers the cached list and does not load again. A new
        // list is built only on the first start.
        if (mLastResult != null) {
            deliverResult(mLastResult);
            return;
        }

        forceLoad();
    }
}
