/*
 * Runs a ContentResolver query on a loader thread with a CancellationSignal, fills the cursor
 * there and hands it to the loader framework. The last delivered cursor is cached, so a restart
 * redelivers it without a new query. A load starts only when no cursor is cached or a change was
 * flagged through onContentChanged. A cursor that no one receives is closed here: one from a
 * canceled load, or one that arrives after reset.
 */
package com.taldatra.app.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

/**
 * A cursor loader that does not watch its cursor: a raw query's cursor is notified by every write
 * to the database, so subclasses register for the URIs they care about and call onContentChanged
 * themselves. The query is set through the setters before each load; a limit above 0 pages it
 * with LIMIT and OFFSET after the sort order. As with TreeLoaderNoObserver, a new result does not
 * close the previous cursor, which the adapter showing it closes.
 */
public class CursorLoaderNoObserver extends AsyncTaskLoader<Cursor> {

	private Uri mUri;
	private String[] mProjection;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;
	/**
	 * Any value of 0 or below leaves the query unpaged, and the offset is used only together with
	 * a positive limit.
	 */
	private int mLimit = -1;
	private int mOffset = 0;

	/** Set only while a query runs, so cancelLoadInBackground reaches it. */
	private CancellationSignal mCancellationSignal;
	/** The last cursor delivered; redelivered by onStartLoading and closed by onReset. */
	private Cursor mCursor;

	public CursorLoaderNoObserver(Context context) {
		super(context);
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public void setProjection(String[] projection) {
		mProjection = projection;
	}

	public void setSelection(String selection) {
		mSelection = selection;
	}

	public void setSelectionArgs(String[] selectionArgs) {
		mSelectionArgs = selectionArgs;
	}

	public void setSortOrder(String sortOrder) {
		mSortOrder = sortOrder;
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	@Override
	public Cursor loadInBackground() {
		// The cancellation check and the signal's creation share one lock, so
		// cancelLoadInBackground either finds the signal or this load stops here before querying.
		synchronized (this) {
			if (isLoadInBackgroundCanceled()) {
				throw new OperationCanceledException();
			}
			mCancellationSignal = new CancellationSignal();
		}
		try {
			String sortOrder = mSortOrder;
			// Example: sort order "name", limit 20 and offset 40 give "name LIMIT 20 OFFSET 40";
			// with no sort order the text starts with the space.
			if (mLimit > 0) {
				// the raw queries take the sort order as the tail of their SQL
				sortOrder = (sortOrder == null ? "" : sortOrder) + " LIMIT " + mLimit + " OFFSET " + mOffset;
			}
			Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
					mSelectionArgs, sortOrder, mCancellationSignal);
			if (cursor != null) {
				// fills the cursor window here, off the main thread
				cursor.getCount();
			}
			return cursor;
		} finally {
			synchronized (this) {
				mCancellationSignal = null;
			}
		}
	}

	@Override
	public void cancelLoadInBackground() {
		super.cancelLoadInBackground();
		synchronized (this) {
			if (mCancellationSignal != null) {
				// Canceling the signal makes a query that is still running throw
				// OperationCanceledException.
				mCancellationSignal.cancel();
			}
		}
	}

	@Override
	public void deliverResult(Cursor cursor) {
		// A result that arrives after reset has no receiver, so it is closed instead of cached.
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		mCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
