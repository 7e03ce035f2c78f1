/*
 * Two paths: recomputeCursorFilter starts or queues a background refilter, and
 * recomputeCursorFilterAndReturnCursor filters a given cursor directly. Filtering runs the
 * fragment's keepRow over every row and wraps the underlying cursor with the positions kept; tree
 * cursors are refiltered by their own tree instead. mTask and mQueueAnother are public and static,
 * so every list shares them.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;

import com.taldatra.app.adapters.lists.TreeResult;
import com.taldatra.app.asynctasks.RecomputeCursorFilterInput;
import com.taldatra.app.asynctasks.RecomputeCursorFilterTask;
import com.taldatra.app.filtering.CursorWTree;
import com.taldatra.app.filtering.FilteredCursorWrapper;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Refilters a list's cursor after the search text or a filter changed. One
 * RecomputeCursorFilterTask runs at a time: a request made while it runs only sets mQueueAnother,
 * and the task starts a single rerun when it finishes.
 */
public class CursorFilterRecomputer {

	/**
	 * Non-null while a task runs; while it is set, every new request only raises mQueueAnother.
	 */
	public static RecomputeCursorFilterTask mTask = null;
	/**
	 * A flag, not a count: three requests during one run still lead to a single rerun.
	 */
	public static boolean mQueueAnother = false;

	private CursorFilterRecomputer() {}

	/** Call on the main thread. */
	public static void recomputeCursorFilter(SimpleRecyclerViewFragment<Cursor> srvf) {
		// The check and the assignment are not synchronized, so they rely on every call coming
		// from the same thread.
		if (mTask != null) {
			mQueueAnother = true;
		} else {
			mTask = new RecomputeCursorFilterTask(new RecomputeCursorFilterInput(srvf));
			mTask.executeOnThreadGroup(ThreadGroup.RECOMPUTE_CURSOR_FILTER);
		}
	}

	/**
	 * Filters a freshly loaded cursor with the fragment's keepRow and returns the cursor to show:
	 * a tree cursor gets its tree's rows again, any other cursor is wrapped with the rows kept,
	 * keeping the total and paging of a FilteredCursorWrapperWCount. A list that has no search
	 * (its searchQuery is null) shows the cursor as loaded.
	 */
	public static Cursor recomputeCursorFilterAndReturnCursor(Cursor data, SimpleRecyclerViewFragment<Cursor> srvf) {
		if (data == null) {
			return null;
		}
		// the orders list's keepRow keeps nothing: its rows do not pass through it
		if (srvf.searchQuery() == null) {
			return data;
		}
		if (data instanceof CursorWTree) {
			CursorWTree cwt = (CursorWTree) data;
			TreeResult treeResult = cwt.getTree().getFilteredCursor();
			return new CursorWTree(treeResult.getCursor(), cwt.getTree(), treeResult.getNumSearchResults());
		}
		// Unwraps a cursor that is already filtered, so refiltering starts from all loaded rows
		// and filters never stack.
		Cursor cursor = data instanceof FilteredCursorWrapper ? ((FilteredCursorWrapper) data).getWrappedCursor() : data;
		int[] filterMap = getFilterMap(cursor, srvf);
		if (data instanceof FilteredCursorWrapperWCount) {
			FilteredCursorWrapperWCount wcount = (FilteredCursorWrapperWCount) data;
			// The available count, offset and limit are copied from the old wrapper, so paging
			// still refers to the same loaded window.
			return new FilteredCursorWrapperWCount(cursor, filterMap, wcount.getAvailableCount(),
					wcount.getInputOffset(), wcount.getInputLimit());
		}
		return new FilteredCursorWrapper(cursor, filterMap);
	}

	/** The positions of the rows keepRow keeps, in order; null when none is kept. */
	private static int[] getFilterMap(Cursor cursor, SimpleRecyclerViewFragment<Cursor> srvf) {
		if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
			return null;
		}
		List<Integer> res = new ArrayList<>(cursor.getCount());
		// Holds the cursor's lock while the scan moves its position, so other code that
		// synchronizes on the same cursor cannot move it mid-scan.
		synchronized (cursor) {
			String searchquery = TextUtils.toLowerCase(srvf.searchQuery());
			// Column indexes are looked up once per scan; a column this cursor lacks gives -1,
			// which keepRow receives as it is.
			int colName = cursor.getColumnIndex("name");
			int colDescription = cursor.getColumnIndex("description");
			int colDisplayname = cursor.getColumnIndex("displayname");
			int colRecordname = cursor.getColumnIndex("recordname");
			int colK = cursor.getColumnIndex("ks");
			int colV = cursor.getColumnIndex("vs");
			int colDataset_type = cursor.getColumnIndex("datasetType");
			Set<Integer> tagCollection = SP.getDef().getCustomAttributeFilters().getActiveSet();
			int colEventType = cursor.getColumnIndex("eventtype");
			Map<Long, Boolean> collapseMap = SP.getDef().getLongBooleanMap("COLLAPSE_MAP");
			int colParent = cursor.getColumnIndex("parent_id");
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				if (srvf.keepRow(cursor, searchquery, colName, colDescription, colDisplayname, colRecordname, colK,
						colV, colDataset_type, tagCollection, colEventType, collapseMap, colParent)) {
					// Positions are kept in order; for example, keeping rows 0, 2 and 5 of six
					// gives the map {0, 2, 5}.
					res.add(cursor.getPosition());
				}
			}
		}
		if (res.isEmpty()) {
			return null;
		}
		int[] ret = new int[res.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = res.get(i);
		}
		return ret;
	}
}
