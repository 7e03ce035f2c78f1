/*
 * Keeps its own position over the mapped rows and moves the wrapped cursor to the mapped row on
 * every move. Each move method goes through moveToPosition, and column reads go straight to the
 * wrapped cursor at the row it was last moved to.
 */
package com.taldatra.app.filtering;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows only some rows of a cursor: row i of this cursor is row filterMap[i] of the wrapped one.
 * A null map shows no rows, as the loaders give one when the cursor is empty or nothing is kept.
 */
public class FilteredCursorWrapper extends CursorWrapper {

	private final int[] mFilterMap;
	/**
	 * Ranges from -1, before the first row, to getCount(), after the last, as the Cursor contract
	 * expects.
	 */
	private int mPos = -1;

	public FilteredCursorWrapper(Cursor cursor, int[] filterMap) {
		super(cursor);
		mFilterMap = filterMap;
	}

	@Override
	public int getCount() {
		return mFilterMap == null ? 0 : mFilterMap.length;
	}

	@Override
	public int getPosition() {
		return mPos;
	}

	@Override
	public boolean moveToPosition(int position) {
		final int count = getCount();
		// A position past the end is clamped to count, so isAfterLast holds and a later
		// moveToPrevious lands on the last row.
		if (position >= count) {
			mPos = count;
			return false;
		}
		if (position < 0) {
			mPos = -1;
			return false;
		}
		mPos = position;
		// Example: with map [4, 0, 2], position 1 moves the wrapped cursor to its row 0.
		return getWrappedCursor().moveToPosition(mFilterMap[position]);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(mPos + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(mPos + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(mPos - 1);
	}

	@Override
	public boolean isFirst() {
		return mPos == 0 && getCount() != 0;
	}

	@Override
	public boolean isLast() {
		final int count = getCount();
		return mPos == count - 1 && count != 0;
	}

	@Override
	public boolean isBeforeFirst() {
		return getCount() == 0 || mPos == -1;
	}

	@Override
	public boolean isAfterLast() {
		return getCount() == 0 || mPos == getCount();
	}

	/** A loader whose query failed wraps no cursor; that wrapper counts as closed. */
	@Override
	public boolean isClosed() {
		return getWrappedCursor() == null || super.isClosed();
	}

	@Override
	public void close() {
		// With no wrapped cursor there is nothing to release, so close does nothing.
		if (getWrappedCursor() != null) {
			super.close();
		}
	}
}
