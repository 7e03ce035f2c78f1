/*
 * Adds a search bar and a results bar to a cursor-backed list fragment, keeping the current query
 * in shared preferences under a key each subclass supplies. Submitting a query or clicking a
 * suggestion records it as a recent search on a background thread group, stores it, shows a
 * progress indicator and asks the subclass to recompute its cursor. Closing the search view
 * removes the stored query and recomputes again. A preference listener shows or fades out the
 * results bar whenever that key appears or disappears, and the count is filled in when the
 * fragment's own loader finishes.
 */
package com.taldatra.app.fragments;

import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.com.zenretia.custombottomsheetbehavior.lib.utils.DimensionUtils;

import com.taldatra.app.R;
import com.taldatra.app.adapters.search.AbstractSuggestionsAdapter2;
import com.taldatra.app.asynctasks.AddRecentSearchQueryTask;
import com.taldatra.app.filtering.CursorWTree;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.util.Events.EventSearch;
import com.taldatra.app.util.Events.EventSearchSuggestionClicked;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.materialsearchview.MaterialSearchView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class SearchViewFragment
    extends SimpleRecyclerViewFragment<Cursor> {

  /**
   * Created in onActivityCreated and unregistered in onDestroy; it is kept in a field because
   * SharedPreferences does not hold a strong reference to its listeners, and unregistering needs
   * the same instance.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener searchSPListener;

  protected abstract AbstractSuggestionsAdapter2 getSearchAdapter();

  protected abstract String searchQuerySPKey();

  /**
   * Called after the stored query changes, from the submit, close and suggestion paths; the
   * fragment is passed in because those paths run inside anonymous listeners.
   */
  public abstract void recomputeCursor(SearchViewFragment fragment);

  private MaterialSearchView mSearchView = null;

  /**
   * Shows the bar at once when a query is stored, but fades it out before hiding it when the query
   * is gone. The visibility checks stop a repeated call from re-showing a shown bar or restarting
   * a running fade.
   */
  private void setResultsBarVisibility() {
    if (mResultsBar != null) {
      if (SP.getDef().contains(searchQuerySPKey())) {
        if (mResultsBar.getVisibility() == View.GONE) {
          mResultsBar.setVisibility(View.VISIBLE);
        }
      } else {
        if (mResultsBar.getVisibility() == View.VISIBLE) {
          Animation fadeout = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
          fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // Hiding waits for the fade to end, otherwise the bar would vanish before the
              // animation is seen.
              mResultsBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
          });
          mResultsBar.startAnimation(fadeout);
        }
      }
    }
  }

  /**
   * The views must be looked up before setResultsBarVisibility runs, so that a query left stored
   * from earlier shows the bar on creation.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    mSearchView = (MaterialSearchView) getView().findViewById(R.id.search_view);
    mResultsBar = getView().findViewById(R.id.results_bar);
    mResultsBarCount = (TextView) getView().findViewById(R.id.text2);
    mResultsBarProgress = getView().findViewById(R.id.results_bar_progress);
    searchSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this fragment's query key matters here; every other preference change is ignored.
        if (key.equals(searchQuerySPKey())) {
          setResultsBarVisibility();
        }
      }
    };
    setResultsBarVisibility();

    SP.getDef().registerOnSharedPreferenceChangeListener(searchSPListener);
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Moves the search view down by the status bar height so it is not drawn under the status bar;
   * the cast requires the search view to sit in a RelativeLayout.
   */
  public void prepareSearchView(View view) {
    if (view != null) {
      View search_view = view.findViewById(R.id.search_view);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) search_view.getLayoutParams();
      params.topMargin = DimensionUtils.getStatusBarHeight(getActivity());
      search_view.setLayoutParams(params);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    prepareSearchView(view);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    SP.getDef().unregisterOnSharedPreferenceChangeListener(searchSPListener);
  }

  @Override
  public void onLoadFinishedAfterDrawerClose(Loader<Cursor> loader, Cursor cursor) {
    super.onLoadFinishedAfterDrawerClose(loader, cursor);
    // Only this fragment's own loader updates the bar. The count is picked by cursor type: a
    // CursorWTree gives its result count, a FilteredCursorWrapperWCount its available count, and
    // any other cursor falls back to the adapter's item count, so a plain cursor whose adapter
    // holds 12 rows shows "12".
    if (loader.getId() == getLoaderId()) {
      if (mResultsBarCount != null) {
        if (getListAdapter() != null) {
          if (mResultsBarProgress != null) {
            mResultsBarProgress.setVisibility(View.GONE);
          }
          if (cursor instanceof CursorWTree) {
            mResultsBarCount.setText(String.valueOf(((CursorWTree) cursor).getResultCount()));
          } else if (cursor instanceof FilteredCursorWrapperWCount) {
            mResultsBarCount.setText(String.valueOf(((FilteredCursorWrapperWCount) cursor).getAvailableCount()));
          } else {
            mResultsBarCount.setText(String.valueOf(getListAdapter().getItemCount()));
          }
        }
      }
    }
  }

  /**
   * The suggestion adapter is set when the view has none, and replaced when the current one
   * belongs to a different fragment number. The query and open/close listeners are set again on
   * each call, replacing earlier ones.
   */
  private void initializeSearchView() {
    if (mSearchView != null) {
      if (mSearchView.getAdapter() == null) {
        mSearchView.setAdapter(getSearchAdapter());
      } else {
        if (((AbstractSuggestionsAdapter2)mSearchView.getAdapter()).getFragmentNumber() != fragmentNumber()) {
          mSearchView.setAdapter(getSearchAdapter());
        }
      }

      final SearchViewFragment fragment = this;
      mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
          // The recent-search entry keeps the trimmed raw text, while the stored query is the
          // sanitized form.
          new AddRecentSearchQueryTask(query.trim(), fragmentNumber()).executeOnThreadGroup(ThreadGroup.USERINPUT_DB_WRITER);
          mSearchView.dismissSuggestionsAndTint(true);
          String s = Strings.sanitizeSearchQuery(query);
          mResultsBar.setVisibility(View.VISIBLE);
          SP.getDef().edit().putString(searchQuerySPKey(), s).commit();
          // The count is blanked and the spinner shown until onLoadFinishedAfterDrawerClose writes
          // the new count.
          mResultsBarCount.setText("");
          mResultsBarProgress.setVisibility(View.VISIBLE);

          recomputeCursor(fragment);
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          // Returning false leaves typing to the search view; filtering only runs on submit.
          return false;
        }

      });

      mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
        @Override
        public void onSearchViewShown() {
        }

        @Override
        public void onSearchViewClosed() {
          // Removing the stored query fires the preference listener, which fades out the bar, and
          // the cursor is recomputed without a query; closing with nothing stored does nothing.
          if (SP.getDef().contains(searchQuerySPKey())) {
            SP.getDef().edit().remove(searchQuerySPKey()).apply();
            recomputeCursor(fragment);
          }
        }
      });
    }
  }

  @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
  public void onEvent(EventSearchSuggestionClicked ev) {
    // Mirrors the submit path for a clicked suggestion, but the text is used as given, neither
    // trimmed nor sanitized, and is also put into the search view's query.
    if (ev.getFragmentNumber() == fragmentNumber()) {
      if (mSearchView != null) {
        mSearchView.dismissSuggestionsAndTint(true);

        final String query = ev.getText();
        new AddRecentSearchQueryTask(query, fragmentNumber()).executeOnThreadGroup(ThreadGroup.USERINPUT_DB_WRITER);
        mSearchView.setQuery(query, false);

        SP.getDef().edit().putString(searchQuerySPKey(), query).apply();
        mResultsBarCount.setText("");
        mResultsBarProgress.setVisibility(View.VISIBLE);

        recomputeCursor(this);
      }
    }
  }

  @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
  public void onEvent(EventSearch ev) {
    // Opens the search view only for the fragment number carried by the event, after setting up
    // its adapter and listeners.
    if (ev.getFragmentNumber() == fragmentNumber()) {
      initializeSearchView();
      if (mSearchView != null) {
        mSearchView.showSearch();
      }
    }
  }

  /**
   * Brings the search view in line with the stored query: when one exists it is set up and
   * restored with that text, otherwise the view is hidden.
   */
  public void setSearchViewState() {
    if (SP.getDef().contains(searchQuerySPKey())) {
      initializeSearchView();
      if (mSearchView != null) {
        mSearchView.restorePassive(SP.getDef().getString(searchQuerySPKey(), null));
      }
    } else {
      if (mSearchView != null) {
        mSearchView.hideSearch();
      }
    }

  }

  /**
   * These three are null until onActivityCreated; the submit and suggestion handlers use them
   * without null checks, so the layout must contain results_bar, text2 and results_bar_progress.
   */
  private View mResultsBar = null;
  public TextView mResultsBarCount = null;
  public View mResultsBarProgress = null;

}
