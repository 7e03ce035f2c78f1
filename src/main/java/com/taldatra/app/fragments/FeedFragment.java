/*
 * Lists feed events in a RecyclerView that loads more rows as the user scrolls. Filtering, sorting
 * and search all run in FeedLoader's SQL, so both keepRow hooks keep every row. Preference changes
 * drive reloading. Paging keys restart the loader, while filter, sort or trail changes redraw the
 * filter icon and go back to the first window. Sync, timer and scroll events arrive on the
 * EventBus and are moved to the UI thread before they touch the list.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.taldatra.app.R;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.adapters.lists.FeedAdapter;
import com.taldatra.app.adapters.search.AbstractSuggestionsAdapter2;
import com.taldatra.app.adapters.search.FeedSuggestionsAdapter2;
import com.taldatra.app.loaders.FeedLoader;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventMinutelyTimer;
import com.taldatra.app.util.Events.EventReloadFeed;
import com.taldatra.app.util.Events.EventScrollFeedToPosition;
import com.taldatra.app.util.Events.EventSyncFailureNetwork;
import com.taldatra.app.util.Events.EventSyncSuccess;
import com.taldatra.app.util.SP;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The feed (fragment 3): what hikers recently added, changed, photographed or reported on the
 * selected trail, paged through FeedLoader (loader 3) in windows of FEED_LOADER_LIMIT rows from
 * FEED_LOADER_OFFSET. Event kinds, sort order and the search query come from preferences and are
 * applied in the loader's SQL.
 */
public class FeedFragment extends EndlessRecyclerViewFragment {

    @Override
    public RecyclerView.LayoutManager createLayoutManager(Activity activity) {
        return new LinearLayoutManager(activity);
    }

    @Override
    public int getLoaderId() {
        return Constants.LOADER_FEED;
    }

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_feed;
    }

    @Override
    public String getListViewPosIdString() {
        return "FEED_LISTVIEW_POS_ID";
    }

    @Override
    public String getListViewPosTopString() {
        return "FEED_LISTVIEW_POS_TOP";
    }

    @Override
    public String getListViewStackFromEnd() {
        return "FEED_LISTVIEW_STACK_FROM_END";
    }

    @Override
    public int layoutResourceId() {
        return R.layout.feed;
    }

    @Override
    public int menuResourceId() {
        return R.menu.feed;
    }

    @Override
    public int fragmentLevel() {
        return 1;
    }

    @Override
    public int fragmentNumber() {
        return 3;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    protected String searchQuerySPKey() {
        return "FEED_SEARCH_QUERY";
    }

    @Override
    protected AbstractSuggestionsAdapter2 getSearchAdapter() {
        return new FeedSuggestionsAdapter2(getActivity());
    }

    @Override
    public BaseRecyclerCursorAdapter createAdapter() {
        return new FeedAdapter(getActivity(), this);
    }

    @Override
    public String getLoaderLimitSP() {
        return "FEED_LOADER_LIMIT";
    }

    @Override
    public String getLoaderOffsetSP() {
        return "FEED_LOADER_OFFSET";
    }

    /**
     * The toolbar's items call MainActivity's handlers from the menu; the filter icon shows
     * whether any event kind is switched off.
     */
    @Override
    public void prepareActionBar() {
        super.prepareActionBar();
        if (getView() != null) {
            Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
            if (toolbar != null) {
                // The icon's level reflects the feed's filter preferences and is refreshed on
                // every filter change.
                FragmentUtils.prepareFilterIconLevelFeed(this, toolbar.getMenu());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Paging keys reload the window; a changed filter, sort order or trail starts again from
        // the first page, which itself reloads through the paging keys.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // resetToFirstPage writes both paging keys, so a reset can reach this branch as
                // well as its own restartLoader.
                if (key.equals("FEED_LOADER_LIMIT") || key.equals("FEED_LOADER_OFFSET")) {
                    restartLoader();
                } else if (key.startsWith("FEED_FILTER_") || key.equals("FEED_SORT_TYPE") || key.equals("SELECTED_TRAIL")) {
                    prepareActionBar();
                    resetToFirstPage();
                }
            }
        };
        prepareActionBar();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader's SQL already applies every filter, so each row it returns is kept.
        return new FeedLoader() {
            @Override
            protected boolean keepRow(Cursor cursor) {
                // The loader's own SQL has already applied the filters, so every row it returns is
                // kept.
                return true;
            }

            @Override
            protected void cursorChanged(Cursor cursor) {
            }
        };
    }

    @Override
    public void onLoadFinishedAfterDrawerClose(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinishedAfterDrawerClose(loader, cursor);
        // Only results of the feed loader count as a finished page for the scroll listener.
        if (loader.getId() == getLoaderId() && getEndlessRecyclerViewScrollListener() != null) {
            // Lets the endless scroller ask for the next window.
            getEndlessRecyclerViewScrollListener().onLoadComplete();
        }
    }

    @Override
    public void recomputeCursor(SearchViewFragment searchViewFragment) {
        resetToFirstPage();
    }

    private void resetToFirstPage() {
        // Both keys go back to their defaults in one apply, so the first window is loaded whatever
        // page the user had scrolled to.
        SP.getDef().edit().putInt("FEED_LOADER_LIMIT", Constants.DEFAULT_LOADER_LIMIT).putInt("FEED_LOADER_OFFSET", Constants.DEFAULT_LOADER_OFFSET).apply();
        restartLoader();
    }

    @Override
    public String searchQuery() {
        return SP.getDef().getString(searchQuerySPKey(), "");
    }

    @Override
    public boolean keepRow(Cursor m, String searchquery, int colName, int colDescription, int colDisplayname, int colRecordname, int colK, int colV,
                           int colDataset_type, Set<Integer> tagCollection, int colEventType, Map<Long, Boolean> collapseMap, int colParent) {
        // Search and filters run in FeedLoader's SQL; nothing is dropped client-side.
        return true;
    }

    /**
     * Ages such as "5 min ago" are worked out when a card is bound, so rebinding keeps them
     * current.
     */
    @Subscribe(sticky = false)
    public void onEvent(EventMinutelyTimer ev) {
        // This subscriber runs on the posting thread, so the rebind is moved to the UI thread.
        if (getActivity() != null && getListAdapter() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is checked again because it may be gone by the time the runnable
                    // runs.
                    if (getListAdapter() != null) {
                        getListAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventReloadFeed ev) {
        restartLoader();
    }

    @Subscribe(sticky = false)
    public void onEvent(final EventScrollFeedToPosition ev) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view or list may be gone by the time the runnable runs.
                    if (getView() != null && getRecyclerView() != null) {
                        scrollPositionToMiddleOfScreen(ev.getPosition());
                    }
                }
            });
        }
    }

    /**
     * A finished sync may have brought new events down.
     */
    @Subscribe(sticky = false)
    public void onEvent(EventSyncSuccess ev) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The current window is reloaded rather than reset, so the user's scroll depth
                    // is kept.
                    restartLoader();
                }
            });
        }
    }

    /**
     * A sync asked for from the feed's menu could not start; say why.
     */
    @Subscribe(sticky = false)
    public void onEvent(EventSyncFailureNetwork ev) {
        // Only the visible feed reports the failure, so a feed in the background does not add a
        // message.
        if (!isVisible()) {
            return;
        }
        // Any availability other than NO_WIFI is reported as having no network.
        if (ev.getSyncNetworkAvailability() == NetworkUtils.SyncNetworkAvailability.NO_WIFI) {
            EventBus.getDefault().post(new EventCrouton("Sync waits for WiFi: mobile data is off in settings.", Style.ALERT));
        } else {
            EventBus.getDefault().post(new EventCrouton("No network...", Style.ALERT));
        }
    }
}
