/*
 * Keeps its own list of every row array passed to addRow, next to the platform cursor's storage,
 * and get reads the current row from that list by the cursor's position.
 */
package com.taldatra.app.filtering;

import java.util.ArrayList;
import java.util.List;

/**
 * A MatrixCursor whose values can be read back as the objects that were added, so a row can hold
 * a TreeNode: get(column) gives the object at the current row.
 */
public class MatrixCursor extends android.database.MatrixCursor {

	private final List<Object[]> mRows;

	public MatrixCursor(String[] columnNames, int initialCapacity) {
		super(columnNames, initialCapacity);
		mRows = new ArrayList<>(initialCapacity);
	}

	@Override
	public void addRow(Object[] columnValues) {
		super.addRow(columnValues);
		// The array itself is kept, not a copy, so a change to it after addRow also changes what
		// get returns.
		mRows.add(columnValues);
	}

	public Object get(int column) {
		// Needs the cursor to be on a row; before the first row (-1) or after the last, the list
		// throws IndexOutOfBoundsException.
		return mRows.get(getPosition())[column];
	}
}
