/*
 * Runs two queries for a query description built by a subclass: a COUNT(*) over the whole
 * selection, then the requested page of rows. The page is wrapped in a FilteredCursorWrapperWCount
 * together with the total count and the positions of the rows the subclass keeps. Subclasses
 * supply the query through constructSpecifiedQuery and the row filter through cursorChanged and
 * keepRow. The query fields are set on the base loader before each super.loadInBackground(), so
 * the second group of setters must follow the count query.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterHelper;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.util.Enums.SortEnum;

import java.util.ArrayList;
import java.util.List;

public abstract class SmartCursorLoader extends CursorLoaderNoObserver {
	private final String[] mExtraCols;
	private final String mExtraSelection;
	private final String mExtraHaving;
	private final SortEnum mSortType;
	private final int mLimit;
	private final int mOffset;

	public SmartCursorLoader(String[] extraCols, String extraSelection,
			String extraHaving, SortEnum sort_type, int limit, int offset) {
		super(MyApplication.getInstance());

		this.mExtraCols = extraCols;
		this.mExtraSelection = extraSelection;
		this.mExtraHaving = extraHaving;
		this.mSortType = sort_type;
		this.mLimit = limit;
		this.mOffset = offset;

	}

	@Override
	public Cursor loadInBackground() {
		MasterHelper.SpecifiedQuery sq = constructSpecifiedQuery(mExtraCols,
				mExtraSelection, mExtraHaving, mSortType, mLimit, mOffset);
		// Without a query description no query runs and the loader delivers null.
		if (sq == null)
			return null;

		// Stays 0 when the count cursor is null, closed or has no row.
		int availableCount = 0;
		// first count all rows matching the selection, without limit and offset
		{
			setUri(sq.uri);
			setProjection(new String[] { "COUNT(*)" });
			setSelection(sq.selection);
			setSelectionArgs(sq.selectionArgs);
			// Sort, limit and offset are cleared so the count covers every matching row, not only
			// the requested page.
			setSortOrder(null);
			setLimit(-1);
			setOffset(0);
			Cursor cursor_count = super.loadInBackground();
			if (cursor_count != null && !cursor_count.isClosed()) {
				if (cursor_count.moveToFirst()) {
					availableCount = cursor_count.getInt(0);
					cursor_count.close();
				}

			}
		}
		// then load the requested window of rows
		setUri(sq.uri);
		setProjection(sq.projection);
		setSelection(sq.selection);
		setSelectionArgs(sq.selectionArgs);
		setSortOrder(sq.sortOrder);

		setLimit(sq.limit);
		setOffset(sq.offset);

		Log.e("e", "SmartCursorLoader: loading in bg " + sq);
		Cursor res = super.loadInBackground();
		Log.e("e", "SmartCursorLoader: finished loading, got cursor");

		// Null when the page is empty or keepRow rejects every row.
		int[] fl = getFilterMap(res);
		FilteredCursorWrapperWCount filteredCursor = new FilteredCursorWrapperWCount(
				res, fl, availableCount, mOffset, mLimit);

		return filteredCursor;
	}

	private int[] getFilterMap(Cursor cursor) {
		int[] ret = null;
		if (cursor != null && cursor.getCount() != 0) {
			// Called once before the scan, only for a non-null, non-empty cursor.
			cursorChanged(cursor);
			List<Integer> res = new ArrayList<Integer>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Example: five rows with keepRow true at positions 1 and 3 give the map {1, 3};
				// the scan leaves the cursor after the last row.
				if (keepRow(cursor)) {
					res.add(cursor.getPosition());
				}
				cursor.moveToNext();
			}
			if (res.size() > 0) {
				ret = new int[res.size()];
				for (int i = 0; i < res.size(); i++)
					ret[i] = res.get(i);
			}
		}
		return ret;
	}

	protected abstract boolean keepRow(Cursor cursor);

	protected abstract void cursorChanged(Cursor cursor);

	public abstract MasterHelper.SpecifiedQuery constructSpecifiedQuery(
			String[] extracolsNP, String selectionIncl, String having,
			SortEnum sort_type, int limit, int offset);

}
