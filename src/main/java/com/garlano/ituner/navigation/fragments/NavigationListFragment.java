/*
 * Shows one level of a navigation hierarchy: the items of a NavigationEntity, loaded by a
 * NavigationAsyncTaskLoader and displayed through NavigationListFragmentAdapter, with an optional
 * search row. Tapping an item either opens the entity's next level, filtered by that item, or runs
 * the item's own action. The entity and the search text are saved with the instance state and
 * restored in onCreate, before onCreateView reads them. Between onStart and onStop, a local
 * broadcast receiver redraws the rows. Picasso image loads are paused while the list flings.
 */
package com.garlano.ituner.navigation.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.DataObject;
import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.NavigationListFragmentAdapter;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.NavigationEntityItem;
import com.garlano.ituner.views.TextViewWithFont;
import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NavigationListFragment extends Fragment implements TextWatcher, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<NavigationEntityItem>> {

    protected ListView mList;
    protected NavigationListFragmentAdapter mAdapter;

    private NavigationEntity<?> mEntity;

    private NavigationAsyncTaskLoader mLoader;

    private TextViewWithFont mTitle;
    private ProgressBar mProgress;
    private TextViewWithFont mNoResults;
    private EditText mEtSearch;
    private Button mBtnClear;

    /**
     * Optional hook, set through setOnItemClickListener, that is told about a leaf item after the
     * item has handled its own click.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Current search text. It starts empty and is kept in the instance state, so after recreation
     * the search row and the adapter data get the same filter.
     */
    private String mFilterString = "";

    /**
     * The loader lives in this fragment's own LoaderManager, so the id only has to be unique
     * there.
     */
    private static final int LOADER_ID = 2;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Clearing the text fires afterTextChanged, which resets mFilterString and the adapter
            // filter.
            if (v == mBtnClear) {
                mEtSearch.setText("");
                mBtnClear.setVisibility(View.INVISIBLE);
            } else if (v == mNoResults) {
                // The no-results text only gets this listener when the entity is refreshable, as
                // setListShown decides.
                forceReload();
            }
        }
    };

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            FragmentActivity activity = getActivity();

            Picasso picasso = Picasso.with(activity);

            // Requests tagged with the activity pause only during a fling. They resume when the
            // list stops or follows the finger, so fast scrolls don't start loads for rows that
            // only pass by.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                picasso.resumeTag(activity);
            } else {
                picasso.pauseTag(activity);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    public interface OnItemClickListener {
        public void onClick(NavigationEntityItem o);
    }

    /**
     * The framework recreates fragments through a public no-argument constructor; the entity then
     * comes back from the saved bundle in onCreate.
     */
    public NavigationListFragment() {

    }

    /**
     * The entity is not put into the fragment arguments, so after recreation it returns only
     * through onSaveInstanceState.
     */
    public NavigationListFragment(NavigationEntity<?> entity) {
        mEntity = entity;
    }

    private void setListShown(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Chooses one of three states. shown=true shows only the list; shown=false with showEmpty
     * shows the no-results text; shown=false without it shows the progress bar. For example,
     * (false, true) after an empty load hides the list and progress bar and adds a tap-to-refresh
     * line when the entity is refreshable.
     */
    private void setListShown(boolean shown, boolean showEmpty) {
        boolean showNoResults = !shown && showEmpty;
        boolean showProgress = !shown && !showEmpty;

        if (mList != null) {
            mList.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }

        if (mProgress != null) {
            mProgress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        }

        if (mNoResults != null) {
            mNoResults.setVisibility(showNoResults ? View.VISIBLE : View.INVISIBLE);

            if (showNoResults) {
                String message = getActivity().getString(R.string.trans_general_no_results);
                if (mEntity != null && mEntity.isRefreshable()) {
                    message += "\n" + getActivity().getString(R.string.trans_general_tap_to_refresh);
                    mNoResults.setOnClickListener(mOnClickListener);
                } else {
                    mNoResults.setOnClickListener(null);
                }
                mNoResults.setText(message);
            }
        }
    }

    /**
     * Must run before setAdapter, since ListView on older Android accepts header views only before
     * an adapter is set; onCreateView keeps that order. The header shifts list positions by one,
     * which onItemClick corrects for.
     */
    public void addFilterRow(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.row_search, mList, false);

        mEtSearch = (EditText) header.findViewById(R.id.et_search);
        mEtSearch.addTextChangedListener(this);

        mBtnClear = (Button) header.findViewById(R.id.bt_search_clear);
        mBtnClear.setOnClickListener(mOnClickListener);

        // Restoring the text fires afterTextChanged. On the first view creation mAdapter is still
        // null, so the filter reaches the adapter later, through setData in onLoadFinished.
        if (!mFilterString.equals("")) {
            mEtSearch.setText(mFilterString);

            mBtnClear.setVisibility(View.VISIBLE);
        }

        mList.addHeaderView(header);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mEntity = (NavigationEntity<?>) savedInstanceState.getSerializable("mEntity");
            mFilterString = savedInstanceState.getString("mFilterString");
        }
    }

    @Override
    public Loader<List<NavigationEntityItem>> onCreateLoader(int id, Bundle args) {
        // args is always null here, because both initLoader and restartLoader pass none; the
        // entity is what tells the loader what to load.
        mLoader = new NavigationAsyncTaskLoader(getActivity(), args, mEntity);
        return mLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        mList = (ListView) view.findViewById(R.id.list_view);
        mList.setOnItemClickListener(this);
        mList.setOnScrollListener(mOnScrollListener);

        // The fragment starts in the progress state. The loader is started before the adapter
        // exists, and onLoadFinished treats a missing adapter like an empty result.
        setListShown(false);
        startLoader();

        // mEntity must already be set here, from the constructor or the restored state, because it
        // is read without a null check.
        if (mEntity.isFilterable()) {
            addFilterRow(inflater);
        }

        mTitle = (TextViewWithFont) view.findViewById(R.id.tv_list_title);
        mTitle.setText(mEntity.getTitle());

        mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);

        mNoResults = (TextViewWithFont) view.findViewById(R.id.tv_list_noresults);

        mAdapter = new NavigationListFragmentAdapter(getActivity(), mEntity.getItemLayoutId(), false);

        mList.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundResource(R.color.backgroundcolor);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> view, View v, int position, long id) {
        if (!(view instanceof ListView)) return;

        ListAdapter adapter = ((ListView) view).getAdapter();

        NavigationEntityItem item = null;

        // Once a header is added, the ListView wraps the adapter and counts the header as position
        // 0. For example, with the search row present, tapping the first data row gives position
        // 1, which is read as item 0.
        if (adapter instanceof HeaderViewListAdapter) {

            ListAdapter wrappedAdapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();

            if (wrappedAdapter != null) {

                item = ((NavigationListFragmentAdapter) wrappedAdapter).getItem(position - 1);
            }
        } else if (adapter instanceof NavigationListFragmentAdapter) {
            item = ((NavigationListFragmentAdapter) adapter).getItem(position);
        }

        if (item != null) {

            // A non-null next entity means the item opens a deeper level. The next entity takes
            // its filters from this entity, plus the tapped item when that item is a DataObject,
            // and NavigationManager then shows it. Otherwise the item is a leaf: it runs its own
            // onClick and the optional listener is told.
            NavigationEntity nextEntity = mEntity.getNextEntity();

            if (nextEntity != null) {

                if (item instanceof DataObject) {
                    nextEntity.setFilters(mEntity, (DataObject) item);
                } else {
                    nextEntity.setFilters(mEntity);
                }

                NavigationManager.getInstance().showFragment(getActivity().getSupportFragmentManager(), nextEntity);
            } else {
                item.onClick(getActivity());

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(item);
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<List<NavigationEntityItem>> loader, List<NavigationEntityItem> data) {
        // A null result, an empty result and a missing adapter all end in the no-results state.
        // Otherwise the data is set together with the current filter, so a restored search applies
        // at once.
        if (data != null && mAdapter != null && !data.isEmpty()) {

            mAdapter.setData(data, mFilterString);
            setListShown(true);

            return;
        }

        setListShown(false, true);
    }

    @Override
    public void onLoaderReset(Loader<List<NavigationEntityItem>> loader) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is recorded and applied only once an adapter exists. The clear button is
        // visible exactly when the text is non-empty.
        if (mAdapter != null) {

            mFilterString = s.toString();

            filter(mFilterString);

            if (mBtnClear != null) {

                mBtnClear.setVisibility(mFilterString.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mEntity != null) {
            outState.putSerializable("mEntity", mEntity);
        }

        if (mFilterString != null) {
            outState.putString("mFilterString", mFilterString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter it = new IntentFilter();
        it.addAction("com.apgeneration.ituner.playstatechanged");
        // The receiver is registered here and removed in onStop, so the rows are redrawn on
        // play-state changes only while the fragment is started.
        MyApplication.getInstance().getLocalBroadcastManager().registerReceiver(mPlayableChangedReceiver, it);
    }

    private BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                // Redrawing lets visible rows show the new play state without reloading any data.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        MyApplication.getInstance().getLocalBroadcastManager().unregisterReceiver(mPlayableChangedReceiver);

        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (mEtSearch != null) inputManager.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
    }

    public void startLoader() {
        if (mEntity != null) {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    public void restartLoader() {
        // Unlike startLoader, this drops the loader's current data and loads again; it is skipped
        // while the fragment is not attached.
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    public void filter(String string) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(string);
        }
    }

    public void forceReload() {
        // Only acts after onCreateLoader and onCreateView have run. It shows the progress bar,
        // empties the adapter, reloads and then reads the entity's title again.
        if (mLoader != null && mAdapter != null) {
            setListShown(false);
            mAdapter.clear();
            restartLoader();
            refreshTitle();
        }
    }

    public void refreshTitle() {
        if (mTitle != null) {
            mTitle.setText(mEntity.getTitle());
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
