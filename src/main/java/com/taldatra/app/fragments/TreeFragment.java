/*
 * A list fragment with search, fragment number and level 1, loading its rows through a TreeLoader
 * sorted by the stored list sort type. Its toolbar sends filter, sort and add-point actions to
 * MainActivity, and turns scroll-to-me and search actions into event bus posts. A preference
 * listener restarts the loader when the trail, distance, user id, sort type or location inputs
 * change, and only re-filters the current cursor when filter settings change. Scroll requests
 * travel as a sticky EventScrollList, replayed after each layout following a load until an adapter
 * exists to resolve them. keepRow accepts every row.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.adapters.lists.TreeAdapter;
import com.taldatra.app.adapters.search.AbstractSuggestionsAdapter2;
import com.taldatra.app.adapters.search.ListSuggestionsAdapter2;
import com.taldatra.app.adapters.sort.SortListPopupAdapter;
import com.taldatra.app.loaders.CursorFilterRecomputer;
import com.taldatra.app.loaders.TreeLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventForceReloadFragment;
import com.taldatra.app.util.Events.EventScrollList;
import com.taldatra.app.util.Events.EventSearch;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.treecards.townsegmentcards.TownSegmentRenderer;
import com.nolanlawson.supersaiyan.widget.SuperSaiyanRecyclerView;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TreeFragment
    extends SearchViewFragment
    implements IfFilteringFragment, LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * A LinearLayoutManager lays rows out in a single vertical list by default.
   */
  @Override public RecyclerView.LayoutManager createLayoutManager(Activity a) {
    return new LinearLayoutManager(a);
  }

  @Override
  public int getLoaderId() {
    return Constants.LOADER_TREE;
  }

  @Override
  @StringRes
  public int titleResourceId() {
    return R.string.title_fragment_list;
  }

  @Override
  public String getListViewPosIdString() {
    return "TRACKS_LISTVIEW_POS_ID";
  }

  @Override
  public String getListViewPosTopString() {
    return "TRACKS_LISTVIEW_POS_TOP";
  }

  @Override public String getListViewStackFromEnd() {
    return "TRACKS_LISTVIEW_STACK_FROM_END";
  }

  @Override
  @LayoutRes
  public int layoutResourceId() {
    return R.layout.list;
  }

  @Override
  @MenuRes
  public int menuResourceId() {
    return R.menu.list;
  }

  @Override
  public int fragmentLevel() {
    return 1;
  }

  /**
   * Events address this fragment by the number 1: EventSearch, EventScrollList and
   * EventForceReloadFragment. The toolbar posts the literal 1 rather than calling this method, so
   * both must change together.
   */
  @Override
  public int fragmentNumber() {
    return 1;
  }

  @Override
  public boolean loggedInUsersOnly() {
    return false;
  }

  /**
   * The same literal is read again in searchQuery(), so the two keys must stay equal.
   */
  @Override protected String searchQuerySPKey() {
    return "LIST_SEARCH_QUERY";
  }

  @Override protected AbstractSuggestionsAdapter2 getSearchAdapter() {
    return new ListSuggestionsAdapter2(getActivity());
  }

  /**
   * Only the users offer type is offered for filtering; a new list is built on each call.
   */
  @Override public List<FilterableOfferTypeEnum> filterOfferTypes() {
    final List<FilterableOfferTypeEnum> offerTypes = new ArrayList<>();
    offerTypes.add(FilterableOfferTypeEnum.USERS);
    return offerTypes;
  }

  @Override
  public BaseRecyclerCursorAdapter createAdapter() {
    return new TreeAdapter(
        getActivity(),
        this
    );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * The menu is cleared before inflating so repeated calls do not stack duplicate items. The item
   * handlers cast the host activity to MainActivity, so the fragment must be hosted there.
   */
  @Override
  public void prepareActionBar() {
    if (getView() != null) {
      final Toolbar toolbar = (Toolbar) getView().findViewById(
          R.id.toolbar_legacy
      );
      if (toolbar != null) {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(
            menuResourceId()
        );
        toolbar.setTitle(titleResourceId());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getActivity().onBackPressed();
          }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            boolean handled = true;
            int i = item.getItemId();
            if (i == R.id.action_filter_list) {
              MainActivity ma = (MainActivity) getActivity();
              ma.onClickActionFilterList(item);
            } else if (i == R.id.action_sort_list) {
              MainActivity ma = (MainActivity) getActivity();
              ma.showSortPopup(new SortListPopupAdapter(ma));
            } else if (i == R.id.action_add_point) {
              MainActivity ma = (MainActivity) getActivity();
              ma.onClickActionAddPoint(item);
            } else if (i == R.id.action_scroll_to_me_list) {
              // The stored "id" is used, falling back to DEFAULT_ME_ID, with no version. It is
              // posted sticky so the request survives until the list has an adapter;
              // onEvent(EventScrollList) removes it then.
              EventBus.getDefault().postSticky(new EventScrollList(
                  1, SP.getDef().getLong("id", Constants.DEFAULT_ME_ID),
                  Optional.<Long>absent(),
                  EventScrollList.ScrollType.SCROLL_TO_ME
              ));
            } else if (i == R.id.action_search_list) {
              // Handled by SearchViewFragment's EventSearch subscriber, which opens the search
              // view for fragment 1 only.
              EventBus.getDefault().post(new EventSearch(
                  1
              ));
            } else {
              handled = false;
            }
            return handled;
          }
        });
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    final TreeFragment fragment = this;
    mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Data, sort and location keys restart the loader so a new cursor is queried, while filter
        // keys only rerun CursorFilterRecomputer on the current cursor. Keys not listed,
        // LIST_SEARCH_QUERY among them, are ignored here.
        switch (key) {
          case "SELECTED_TRAIL": {
            restartLoader();
            break;
          }
          case "SELECTED_DISTANCE": {
            // Renderer caches are cleared before the reload so the reloaded rows are not drawn
            // from cached results.
            TownSegmentRenderer.getInstance().invalidateCaches();
            restartLoader();
            break;
          }
          case "id": {
            restartLoader();
            break;
          }
          case "CUSTOM_ATTRIBUTE_FILTERS": {
            // The adapter's tag list is updated before re-filtering so the filter sees the new
            // active set; the cast relies on createAdapter returning a TreeAdapter.
            TreeAdapter adp = (TreeAdapter) getListAdapter();
            adp.setTagList(SP.getDef().getCustomAttributeFilters().getActiveSet());
            CursorFilterRecomputer.recomputeCursorFilter(fragment);
            break;
          }
          case "FILTER_TOWNS_ON_OFF":
          case "FILTER_USERS_ON_OFF":
          case "FILTER_POINTS_ON_OFF": {
            CursorFilterRecomputer.recomputeCursorFilter(fragment);
            break;
          }
          case "LIST_SORT_TYPE": {
            restartLoader();
            break;
          }
          case "LAST_ME_LOCATION_TIME": {
            restartLoader();
            break;
          }
          case "SIMULATED_LOCATION_TIME":
          case "LAST_ME_MILEAGE_MILESE5_MAIN": {
            restartLoader();
            break;
          }
        }
      }
    };
    prepareActionBar();
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    FragmentUtils.prepareFilterIconLevel(this, menu);
  }

  /**
   * The id and bundle are ignored. The sort type is read each time a loader is created, so a
   * restart after LIST_SORT_TYPE changes picks up the new order; with no stored value,
   * LIST_SORT_TYPE_DEFAULT is used.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    return new TreeLoader(
        SortEnum.findByValue(
            SP.getDef().getInt(
                "LIST_SORT_TYPE",
                Constants.LIST_SORT_TYPE_DEFAULT
            )
        )
    );
  }

  @Override
  public void onLoadFinishedAfterDrawerClose(Loader<Cursor> loader, Cursor cursor) {
    super.onLoadFinishedAfterDrawerClose(loader, cursor);
    // After the superclass updates the count, a layout listener replays any pending sticky scroll
    // request, because positions only exist once the list is laid out. With no sticky event it
    // does nothing. The cast requires R.id.scroll to be a SuperSaiyanRecyclerView.
    if (getView() != null) {
      SuperSaiyanRecyclerView sssv = (SuperSaiyanRecyclerView) getView().findViewById(R.id.scroll);
      sssv.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              // Apply a pending scroll request once the list has been laid out.
              EventScrollList ev = EventBus.getDefault().getStickyEvent(EventScrollList.class);
              if (ev != null) {
                TreeFragment.this.onEvent(ev);
              }
            }
          });
    }
  }

  /**
   * A search change does not reload; it re-filters the existing cursor.
   */
  @Override
  public void recomputeCursor(SearchViewFragment fragment) {
    CursorFilterRecomputer.recomputeCursorFilter(fragment);
  }

  /**
   * Only a reload aimed at fragment 1 restarts the loader.
   */
  @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
  public void onEvent(EventForceReloadFragment ev) {
    if (ev.which() == 1) {
      restartLoader();
    }
  }

  /**
   * No thread mode is given, so EventBus delivers on the posting thread. With no adapter yet, the
   * sticky event is left in place for the layout listener to retry. A found position is scrolled
   * to the middle of the screen. A position that is not found gives a message only for
   * SCROLL_TO_ME; other scroll types are dropped, since the sticky event is already removed.
   */
  @Subscribe(sticky = false)
  public void onEvent(EventScrollList ev) {
    if (ev.getFragment() == fragmentNumber()) {
      TreeAdapter adp = (TreeAdapter) getListAdapter();
      if (adp != null) {
        EventBus.getDefault().removeStickyEvent(ev);
        long id = ev.getId();
        Optional<Long> version = ev.getVersion();
        Optional<Integer> pos = adp.findPosition(id, version);
        if (!pos.isPresent()) {
          if (ev.getScrollType() == EventScrollList.ScrollType.SCROLL_TO_ME) {
            // With no stored state the default NOT_STARTED is used, which is not COMPLETE, so the
            // initial-sync message is shown.
            InitialSyncState initialSyncState = InitialSyncState.findByValue(
                SP.getDef().getInt(
                    "INITIAL_SYNC_STATE",
                    InitialSyncState.NOT_STARTED
                )
            );
            if (initialSyncState != InitialSyncState.COMPLETE) {
              // i.e., Initial Sync isn't complete.
              EventBus.getDefault().post(new EventCrouton(
                  "Your location will be shown after initial sync completes.",
                  Style.ALERT
              ));
            } else {
              EventBus.getDefault().post(new EventCrouton(
                  "Your location is unknown. Turn on GPS?",
                  Style.ALERT
              ));
            }
          }
        } else {
          scrollPositionToMiddleOfScreen(
              pos.get()
          );
        }
      }
    }
  }

  @Override
  public String searchQuery() {
    // Reads the same key as searchQuerySPKey(), giving "" when no query is stored.
    return SP.getDef().getString("LIST_SEARCH_QUERY", "");
  }

  /**
   * Returns true for every row whatever the arguments, so this list keeps all rows of the cursor.
   */
  @Override
  public synchronized boolean keepRow(
      Cursor cursor, String searchquery, int colName,
      int colDescription, int colDisplayname, int colRecordname,
      int colK, int colV, int colDataset_type,
      Set<Integer> tagCollection, int colEventType,
      Map<Long, Boolean> collapseMap, int colParent
  ) {
    return true;
  }
}
