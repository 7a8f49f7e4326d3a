/*
 * Runs a full-screen search over navigation items. Typing into the toolbar SearchView pushes the
 * query into a SearchEntity and reloads the NavigationListFragment that shows its results. While
 * the query is empty, the result container is hidden and a background view is shown; tapping that
 * background, pressing back or picking a result closes the activity. In onPause the picked item,
 * or null when none was picked, is handed to the entity's close method. The SearchView, its text
 * field and its close button exist only after onCreateOptionsMenu, so the listeners check them for
 * null.
 */
package com.garlano.ituner.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.NavigationEntityItem;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

public class SearchActivity extends UpNavigationCompatActivity {

    /**
     * Starts empty, so the first reload in onCreate runs with no query.
     */
    private String mSearchString = "";

    private SearchEntity mEntity;
    private NavigationListFragment mFragment;

    private EditText mQueryText;
    private SearchView mSearchView;
    private ImageView mCloseButton;
    private View mBackground;

    /**
     * Set only by a result click just before finish; it stays null when the user leaves any other
     * way.
     */
    private NavigationEntityItem mClickedObject;

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (mQueryText != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mQueryText.getWindowToken(), 0);
            }

            if (mSearchView != null) {
                mSearchView.clearFocus();
            }

            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Any non-empty text, even one character, shows the results and the close button. An
            // empty string shows the background instead, for example after the close button clears
            // the query.
            View container = findViewById(R.id.container);
            if (!newText.equals("")) {
                container.setVisibility(View.VISIBLE);
                mBackground.setVisibility(View.GONE);
                toggleCloseButton(true);
            } else {
                container.setVisibility(View.GONE);
                mBackground.setVisibility(View.VISIBLE);
                toggleCloseButton(false);
            }

            mSearchString = newText;

            // Each change reloads the list, so results follow every keystroke rather than only
            // submitted queries.
            if (mEntity != null && mFragment != null) {
                mEntity.setSearchString(mSearchString);
                mFragment.forceReload();
            }

            return false;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mCloseButton) {
                clearSearchView();
            } else if (v == mBackground) {
                finish();
            }
        }
    };

    private NavigationListFragment.OnItemClickListener mOnItemClickListener = new NavigationListFragment.OnItemClickListener() {
        @Override
        public void onClick(NavigationEntityItem clickedObject) {
            mClickedObject = clickedObject;
            finish();
        }
    };

    private void clearSearchView() {
        if (mSearchView != null) {
            // Setting an empty query makes onQueryTextChange run with an empty string, which hides
            // the results and close button and reloads with no query.
            mSearchView.setQuery("", true);
        }
    }

    private void toggleCloseButton(boolean visible) {
        if (mCloseButton != null) {
            mCloseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Back always closes the activity directly; a non-empty query is not cleared first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        mBackground = findViewById(R.id.search_background);
        mBackground.setOnClickListener(mOnClickListener);

        // Show search fragment
        mEntity = new SearchEntity(this, R.id.container);
        // The returned fragment is cast to NavigationListFragment. The item listener attached next
        // is what routes a picked result to mOnItemClickListener.
        mFragment = (NavigationListFragment) NavigationManager.getInstance().showFragment(getSupportFragmentManager(), mEntity, -1, false);
        mFragment.setOnItemClickListener(mOnItemClickListener);

        mEntity.setSearchString(mSearchString);
        mFragment.forceReload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) item.getActionView();
        if (mSearchView != null) {
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setOnQueryTextListener(mOnQueryTextListener);
            // These ids are the support SearchView's internal text field and close button. The
            // close button gets the shared click listener, which clears the query through
            // clearSearchView.
            mQueryText = (EditText) mSearchView.findViewById(R.id.search_src_text);
            mCloseButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
            mCloseButton.setOnClickListener(mOnClickListener);

            String queryHint = getResources().getString(R.string.trans_general_search_hint);
            mSearchView.setQueryHint(queryHint);
            mSearchView.requestFocus();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Hides the keyboard and clears focus before leaving. The entity is then closed with the
        // clicked item, which is null unless a result was picked.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mQueryText != null) {
            inputManager.hideSoftInputFromWindow(mQueryText.getWindowToken(), 0);
        }

        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

        if (mEntity != null) {
            mEntity.close(mClickedObject);
        }

        super.onPause();
    }
}
