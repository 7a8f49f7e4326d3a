/*
 * Helpers that show navigation entities the way the app does and read the list on screen. show
 * places an entity's fragment through NavigationManager and runs the main looper. list takes the
 * fragment added last and waits until its ListView has rows past the header or the no-results view
 * is visible. rows and tap count positions after the list's header views, so row 0 is the first
 * real item. waitFor polls a condition for up to 20 seconds. It idles the main looper between
 * checks so posted UI work and the results of background loads are delivered.
 */
package com.garlano.ituner.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.NavigationEntityItem;
import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support: shows entities as the app does and reads the visible list. */
public final class ListScreens {

    private ListScreens() {
    }

    /** Opens the bundled catalogue and returns a country that has genres, cities and states when one does. */
    public static CountryObject country() {
        // Initialising here lets test classes call this from setUp without starting the database
        // themselves.
        MyApplication.getInstance().initializeDatabase();
        CountryObject best = null;
        for (CountryObject c : CountryObject.getAll()) {
            // The first country with genres is taken. A later one replaces it only if it also has
            // cities, so the result is the last country with both, or else the first with genres.
            // It is null when no country has genres.
            if (c.hasGenresWithRadios() && (best == null || c.hasCitiesWithRadios()))
                best = c;
        }
        return best;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Deadline of 20 seconds after the first check; past it the helper throws an
        // AssertionError that fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to finish before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Fragment show(FragmentActivity activity, NavigationEntity<?> entity) {
        Fragment f = NavigationManager.getInstance().showFragment(activity.getSupportFragmentManager(), entity);
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    /** The list of the fragment shown last, once it has loaded. */
    public static ListView list(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // The fragment added last is taken as the one on screen.
        Fragment f = shown.get(shown.size() - 1);
        ListView list = f.getView().findViewById(R.id.list_view);
        // Ready means either the list is visible with more items than header views, or the
        // no-results view is shown; an empty result therefore does not hang until the timeout.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > list.getHeaderViewsCount()
                || f.getView().findViewById(R.id.tv_list_noresults).getVisibility() == View.VISIBLE);
        return list;
    }

    public static List<NavigationEntityItem> rows(ListView list) {
        List<NavigationEntityItem> items = new ArrayList<>();
        // A hidden list counts as having no rows.
        if (list.getVisibility() != View.VISIBLE)
            return items;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            items.add((NavigationEntityItem) list.getAdapter().getItem(i));
        return items;
    }

    /** Taps row i (not counting the filter header) as the user does. */
    public static void tap(ListView list, int i) {
        int position = i + list.getHeaderViewsCount();
        // The click goes through the list's item-click path with the adapter's id for that
        // position, the same path a real tap takes.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
