/*
 * Shows a leaderboard as an endlessly scrolling list under a contest title header, built on the
 * paged list behaviour of EndlessRecyclerViewFragment. Two loaders report to this fragment as
 * LoaderManager callbacks. The leaderboard loader, keyed by getLoaderId, keeps every row, and the
 * contest loader fills two header text views from its first row. Paging follows the limit and
 * offset stored in shared preferences under the leaderboard keys. A change to either key calls
 * restartLoader, and recomputeCursor resets both. The search and filter hooks are filled in but
 * keep all rows.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.adapters.lists.LeaderboardAdapter;
import com.taldatra.app.adapters.search.AbstractSuggestionsAdapter2;
import com.taldatra.app.adapters.search.FeedSuggestionsAdapter2;
import com.taldatra.app.loaders.ContestCursorLoader;
import com.taldatra.app.loaders.CursorLoaderNoObserver;
import com.taldatra.app.loaders.LeaderboardLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventMinutelyTimer;
import com.taldatra.app.util.SP;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

public class LeaderboardFragment extends EndlessRecyclerViewFragment implements IfFilteringFragment {
    @Override
    public RecyclerView.LayoutManager createLayoutManager(Activity activity) {
        return new LinearLayoutManager(activity);
    }
    @Override
    public int getLoaderId() {
        // This id selects the leaderboard branch in onCreateLoader and in
        // onLoadFinishedAfterDrawerClose.
        return Constants.LOADER_LEADERBOARD;
    }
    @Override
    public int titleResourceId() {
        return R.string.title_fragment_leaderboard;
    }
    @Override
    public String getListViewPosIdString() {
        return "LEADERBOARD_LISTVIEW_POS_ID";
    }
    @Override
    public String getListViewPosTopString() {
        return "LEADERBOARD_LISTVIEW_POS_TOP";
    }
    @Override
    public String getListViewStackFromEnd() {
        return "LEADERBOARD_LISTVIEW_STACK_FROM_END";
    }
    @Override
    public int layoutResourceId() {
        return R.layout.leaderboard;
    }
    @Override
    public int menuResourceId() {
        return R.menu.leaderboard;
    }
    @Override
    public int fragmentLevel() {
        return 1;
    }
    @Override
    public int fragmentNumber() {
        return 99;
    }
    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }
    @Override
    protected String searchQuerySPKey() {
        return "LEADERBOARD_SEARCH_QUERY";
    }
    @Override
    protected AbstractSuggestionsAdapter2 getSearchAdapter() {
        return new FeedSuggestionsAdapter2(getActivity());
    }
    @Override
    public List<FilterableOfferTypeEnum> filterOfferTypes() {
        return null;
    }
    @Override
    public BaseRecyclerCursorAdapter createAdapter() { return new LeaderboardAdapter(getActivity(),this); }
    @Override
    public void prepareActionBar() {
        if (getView()!=null) {
            // Uses the layout's legacy toolbar and does nothing if the view or toolbar is missing.
            // The menu is cleared first so repeated calls do not add the items twice.
            Toolbar tb = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
            if (tb != null) {
                tb.getMenu().clear();
                tb.inflateMenu(menuResourceId());
                tb.setTitle(titleResourceId());
                tb.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                tb.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A change to the stored page limit or offset reloads the leaderboard; every other
        // preference key is ignored.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("LEADERBOARD_LOADER_LIMIT") ||
                        key.equals("LEADERBOARD_LOADER_OFFSET")) {
                    restartLoader();
                }
            }
        };
        // The toolbar is set up and the contest header loader is started before the base class
        // setup runs.
        prepareActionBar();
        restartContestLoader();
        // super.onActivityCreated runs after mSPListener is assigned, so any use of it during the
        // base setup finds this listener.
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FragmentUtils.prepareFilterIconLevelFeed(this, menu);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoaderNoObserver c;

        // Both loader ids this fragment uses are created here; any other id throws
        // IllegalArgumentException.
        if (id == getLoaderId()) {
            // Leaderboard loader
            c = new LeaderboardLoader() {
                @Override
                protected boolean keepRow(Cursor m) {
                    return true;
                }
                @Override
                protected void cursorChanged(Cursor m) {

                }
            };
        } else if (id == Constants.LOADER_CONTEST_INFO) {
            // Contest metadata loader
            c = new ContestCursorLoader();
        } else {
            throw new IllegalArgumentException();
        }

        return c;
    }
    @Override
    public void onLoadFinishedAfterDrawerClose(Loader<Cursor> loader, Cursor m) {
        // The base class handles the result first, then the code branches on the loader id.
        super.onLoadFinishedAfterDrawerClose(loader, m);
        if (loader.getId() == getLoaderId()) {
            // Tells the endless-scroll listener that the page load has completed; this runs for
            // every leaderboard load, restarts included.
            getEndlessRecyclerViewScrollListener().onLoadComplete();
        } else if (loader.getId() == Constants.LOADER_CONTEST_INFO) {
            // Set contest titles
            if (getView()!=null) {
                // The header shows the first contest row: its title column goes in title1 and its
                // description in title2. A null or empty cursor leaves both views as they were,
                // and getColumnIndexOrThrow throws IllegalArgumentException if either column is
                // absent.
                TextView title1c = (TextView) getView().findViewById(R.id.title1);
                TextView title2c = (TextView) getView().findViewById(R.id.title2);
                if (title1c!=null&&title2c!=null) {
                    if (m!=null&&m.moveToFirst()) {
                        String title1 = m.getString(m.getColumnIndexOrThrow("title"));
                        String title2 = m.getString(m.getColumnIndexOrThrow("description"));
                        title1c.setText(title1);
                        title2c.setText(title2);
                    }
                }
            }
        }
    }
    @Override
    public void recomputeCursor(SearchViewFragment searchViewFragment) {
        // A new search or filter resets paging to the first 300 rows from offset 0.
        // SharedPreferences does not notify listeners about a key whose value did not change, so
        // the explicit restartLoader still reloads when limit and offset already hold 300 and 0.
        SP.getDef().edit().putInt("LEADERBOARD_LOADER_LIMIT", 300).putInt("LEADERBOARD_LOADER_OFFSET", 0).apply();
        restartLoader();
    }
    @Subscribe(sticky = false)
    public void onEvent(EventMinutelyTimer ev) {
    }
    @Override
    public String searchQuery() {
        // The search text is read from the "FEED_SEARCH_QUERY" key and defaults to an empty
        // string.
        return SP.getDef().getString("FEED_SEARCH_QUERY", "");
    }
    @Override
    public boolean keepRow(Cursor m, String searchquery, int colName, int colDescription, int colDisplayname, int colRecordname, int colK, int colV,
                           int colDataset_type, Set<Integer> tagCollection, int colEventType, Map<Long, Boolean> collapseMap, int colParent) {
        // Every row passes whatever the search text is, so no rows are filtered out on the device.
        return true;
    }
    @Override
    public String getLoaderLimitSP() {
        // This key and the offset key below are the two that mSPListener watches, so a change to
        // either calls restartLoader.
        return "LEADERBOARD_LOADER_LIMIT";
    }
    @Override
    public String getLoaderOffsetSP() {
        return "LEADERBOARD_LOADER_OFFSET";
    }

    /**
     * Reloads the contest header data and does nothing without an attached activity. An existing
     * loader is forced to load again, and initLoader is used only the first time. Calling
     * initLoader on an existing id would reuse that loader and its old results instead of loading
     * again.
     */
    public void restartContestLoader() {
        if (getActivity()!=null) {
            LoaderManager lm = getLoaderManager();
            if (lm!=null) {
                Loader contestLoader = lm.getLoader(Constants.LOADER_CONTEST_INFO);
                if (contestLoader != null) {
                    contestLoader.forceLoad();
                } else {
                    lm.initLoader(Constants.LOADER_CONTEST_INFO, null, this);
                }
            }
        }
    }
}
