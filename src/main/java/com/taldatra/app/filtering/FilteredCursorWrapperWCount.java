/*
 * Holds three numbers beside the filtered rows. getCount counts only the rows the map keeps, so it
 * can be below mInputLimit even when more pages follow.
 */
package com.taldatra.app.filtering;

import android.database.Cursor;

/**
 * A filtered page of a longer list: it also carries how many rows the whole query has and the
 * offset and limit the page was loaded with, so a list can tell whether more pages exist.
 */
public class FilteredCursorWrapperWCount extends FilteredCursorWrapper {

	/**
	 * Row total of the whole query over all pages.
	 */
	private final int mAvailableCount;
	private final int mInputOffset;
	private final int mInputLimit;

	public FilteredCursorWrapperWCount(Cursor cursor, int[] filterMap, int availableCount, int inputOffset,
			int inputLimit) {
		super(cursor, filterMap);
		mAvailableCount = availableCount;
		mInputOffset = inputOffset;
		mInputLimit = inputLimit;
	}

	public int getAvailableCount() {
		return mAvailableCount;
	}

	public int getInputOffset() {
		return mInputOffset;
	}

	public int getInputLimit() {
		return mInputLimit;
	}
}
