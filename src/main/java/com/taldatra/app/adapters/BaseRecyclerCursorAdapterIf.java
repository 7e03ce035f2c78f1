package com.taldatra.app.adapters;

import android.database.Cursor;

/**
 * A list adapter fed by the cursor of a SimpleRecyclerViewFragment's loader.
 */
public interface BaseRecyclerCursorAdapterIf {

	/** Shows the rows of the given cursor; null empties the list */
	public void setCursor(Cursor cursor);
}
