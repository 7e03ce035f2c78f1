/*
 * Adds two fixed values, the source tree and the hit count, to a cursor; every Cursor call is
 * passed on to the wrapped cursor unchanged.
 */
package com.taldatra.app.filtering;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.taldatra.app.adapters.lists.Tree;

/**
 * The trail list's cursor: the flat rows of the visible tree nodes (a MatrixCursor of TreeNodes),
 * together with the tree they come from, so a refilter rebuilds the rows without querying again,
 * and the number of search hits.
 */
public class CursorWTree extends CursorWrapper {

	private final Tree mTree;
	/**
	 * Kept apart from getCount, which counts the visible rows rather than the hits.
	 */
	private final int mResultCount;

	public CursorWTree(Cursor cursor, Tree tree, int resultCount) {
		super(cursor);
		mTree = tree;
		mResultCount = resultCount;
	}

	public Tree getTree() {
		return mTree;
	}

	public int getResultCount() {
		return mResultCount;
	}
}
