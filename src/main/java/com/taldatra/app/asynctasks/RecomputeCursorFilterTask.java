/*
 * Recomputes which rows of a fragment's list cursor are visible on a worker thread, then swaps in
 * the result and updates the results-bar count on the UI thread. For a plain list it walks the
 * wrapped cursor, asks the fragment's keepRow about each row, and wraps the kept positions in a
 * new FilteredCursorWrapper. For a TreeFragment it asks the Tree for a filtered cursor and wraps
 * that cursor in a CursorWTree with the search-hit count. It shares static state with
 * CursorFilterRecomputer: mTask holds the running task, and mQueueAnother asks for one more run,
 * which this task starts with the same input when it finishes.
 */
package com.taldatra.app.asynctasks;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.adapters.lists.Tree;
import com.taldatra.app.adapters.lists.TreeResult;
import com.taldatra.app.filtering.CursorWTree;
import com.taldatra.app.filtering.FilteredCursorWrapper;
import com.taldatra.app.fragments.SearchViewFragment;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.fragments.TreeFragment;
import com.taldatra.app.loaders.CursorFilterRecomputer;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.util.ThreadPoolAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecomputeCursorFilterTask extends ThreadPoolAsyncTask<Void, Void, RecomputeCursorFilterResult> {

	@NonNull
	private final RecomputeCursorFilterInput mInput;

	@NonNull
	public RecomputeCursorFilterInput getInput() {
		return mInput;
	}

	public RecomputeCursorFilterTask(@NonNull final RecomputeCursorFilterInput input) {
		mInput = input;
	}

	@Override
	protected void onPostExecute(@NonNull final RecomputeCursorFilterResult result) {
		// A false result means the adapter or cursor was null, so nothing is updated. The queue
		// handling below still runs.
		if (result.getSuccess()) {
			SimpleRecyclerViewFragment<Cursor> srvf = mInput.getSrvf();
			srvf.setListPositionToMatchNewCursor(result.getCursor());
			// This cast requires every fragment passed in to be a SearchViewFragment.
			SearchViewFragment searchViewFragment = (SearchViewFragment)srvf;
			if (searchViewFragment.mResultsBarCount != null && searchViewFragment.getListAdapter() != null) {
				if (srvf instanceof TreeFragment) {
					// For trees the count shown is the search-hit count carried by CursorWTree,
					// not the adapter's item count.
					searchViewFragment.mResultsBarCount.setText(String.valueOf(((CursorWTree) result.getCursor()).getResultCount()));
					searchViewFragment.mResultsBarProgress.setVisibility(View.GONE);
				}
				else {
					searchViewFragment.mResultsBarCount.setText(String.valueOf(searchViewFragment.getListAdapter().getItemCount()));
					searchViewFragment.mResultsBarProgress.setVisibility(View.GONE);
				}
			}
		}

		// mTask is cleared before the flag is checked, so a queued request becomes a new task and
		// mTask points to it.
		CursorFilterRecomputer.mTask = null;
		if (CursorFilterRecomputer.mQueueAnother) {
			CursorFilterRecomputer.mQueueAnother = false;
			CursorFilterRecomputer.mTask = new RecomputeCursorFilterTask(mInput);
			CursorFilterRecomputer.mTask.executeOnThreadGroup(ThreadGroup.RECOMPUTE_CURSOR_FILTER);
		}
	}

	@Override
	@NonNull
	protected RecomputeCursorFilterResult doInBackground(final Void... inputs) {
		SimpleRecyclerViewFragment<Cursor> srvf = mInput.getSrvf();
		RecomputeCursorFilterResult result;
		if (!(srvf instanceof TreeFragment)) {
			BaseRecyclerCursorAdapter currentAdapter = (BaseRecyclerCursorAdapter) srvf.getListAdapter();

			if (currentAdapter != null) {
				FilteredCursorWrapper fcw = (FilteredCursorWrapper) currentAdapter.getCursor();

				if (fcw != null) {

					Cursor cursor = fcw.getWrappedCursor();
					int[] filterMap = null;

					// A null, closed or empty cursor skips the scan, and filterMap stays null.
					if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
						// Holds the cursor's monitor for the whole scan, so other code that
						// synchronizes on this cursor cannot move it mid-walk.
						synchronized (cursor) {
							String searchquery = TextUtils.toLowerCase(srvf.searchQuery());

							// Indexes are looked up once per pass. A column the cursor lacks gives
							// -1, and keepRow receives that -1.
							int colName = cursor.getColumnIndex("name");
							int colDescription = cursor.getColumnIndex("description");
							int colDisplayname = cursor.getColumnIndex("displayname");
							int colRecordname = cursor.getColumnIndex("recordname");
							int colK = cursor.getColumnIndex("ks");
							int colV = cursor.getColumnIndex("vs");
							int colDataset_type = cursor.getColumnIndex("datasetType");
							// Tag filters and the collapse map are read from preferences once and
							// shared by every keepRow call.
							Set<Integer> tagCollection = SP.getDef().getCustomAttributeFilters().getActiveSet();
							int colEventType = cursor.getColumnIndex("eventtype");
							Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
							int colParent = cursor.getColumnIndex("parent_id");
							List<Integer> res = new ArrayList<>(cursor.getCount());

							cursor.moveToFirst();
							while (cursor.isAfterLast() == false) {

								if (srvf.keepRow(cursor, searchquery, colName, colDescription, colDisplayname,
										colRecordname, colK, colV, colDataset_type, tagCollection, colEventType, collapseMap, colParent)) {
									// Stores cursor positions in order. For example, with five
									// rows where only rows 1 and 3 pass, filterMap becomes [1, 3].
									res.add(cursor.getPosition());
								}

								cursor.moveToNext();
							}

							if (res.size() > 0) {
								filterMap = new int[res.size()];
								for (int i = 0; i < res.size(); i++) {
									filterMap[i] = res.get(i);
								}
								Log.e("e", "Filtered cursor has " + res.size() + " rows ");
							}
						}
					}

					// Note: filterMap will be null here when none of the rows passed the filter

					FilteredCursorWrapper newfcw = new FilteredCursorWrapper(cursor, filterMap);
					return new RecomputeCursorFilterResult(newfcw, true);
				}
			}
			// Reached when the adapter or its cursor is null. onPostExecute then skips the UI
			// update.
			result = new RecomputeCursorFilterResult(null, false);
		} else {
			BaseRecyclerCursorAdapter currentAdapter = (BaseRecyclerCursorAdapter) srvf.getListAdapter();
			if (currentAdapter != null) {
				CursorWTree cwt = (CursorWTree)currentAdapter.getCursor();
				if (cwt != null) {
					Tree tree = cwt.getTree();
					TreeResult treeResult = tree.getFilteredCursor();
					// The new wrapper reuses the same Tree and carries treeResult's search count,
					// which onPostExecute shows.
					Cursor cwtree = new CursorWTree(treeResult.getCursor(), tree, treeResult.getNumSearchResults());
					return new RecomputeCursorFilterResult(cwtree, true);
				}
			}
			result = new RecomputeCursorFilterResult(null, false);
		}

		return result;
	}
}
