package com.taldatra.app.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Optional;
import com.taldatra.app.filtering.CursorWTree;
import com.taldatra.app.filtering.FilteredCursorWrapper;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;

import java.util.TreeMap;

/**
 * Base adapter that shows rows of a Cursor; the item count is the cursor's row count and is zero
 * while no cursor is set.
 */
public abstract class BaseRecyclerCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BaseRecyclerCursorAdapterIf {

	protected Cursor mCursor;

	protected Activity mActivityContext = null;
	protected SimpleRecyclerViewFragment mSimpleRecyclerViewFragment = null;

	public BaseRecyclerCursorAdapter(Activity activityContext, SimpleRecyclerViewFragment simpleRecyclerViewFragment){

		mActivityContext = activityContext;
		mSimpleRecyclerViewFragment = simpleRecyclerViewFragment;
		// Stable ids are declared here, so subclasses must return an id from getItemId that stays
		// with its row across cursor swaps.
		setHasStableIds(true);
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
			@Override
			public void onChanged() {
				super.onChanged();
				// Runs on every notifyDataSetChanged, so the fragment can re-check whether the
				// list is empty; the fragment must not be null here.
				mSimpleRecyclerViewFragment.checkAdapterIsEmpty();
				cursorChanged();
			}
		});
	}

	/** Subclasses may use this to hear about cursor changes */
	protected void cursorChanged(){

	};

	/** True when outer is a wrapper directly around inner, so closing outer would close inner */
	private static boolean wraps(Cursor outer, Cursor inner) {
		return outer instanceof CursorWrapper && ((CursorWrapper) outer).getWrappedCursor() == inner;
	}

	/** Replaces the current cursor, closing the old one when it wraps a different cursor */
	@Override
	public void setCursor(Cursor cursor) {

		// Passing the same instance again does nothing; a null current cursor falls through to the
		// first-assignment branch below.
		if(mCursor != null && mCursor != cursor){

			// CursorWTree is tested before CursorWrapper; both branches cast to CursorWrapper and
			// compare the wrapped cursors.
			if(cursor instanceof CursorWTree && mCursor instanceof CursorWTree){

				Cursor old = mCursor;

				// Only when the two wrappers sit on different underlying cursors is the old one
				// closed; if they share one, closing the old wrapper would close the data the new
				// one still reads.
				if(((CursorWrapper)old).getWrappedCursor() != ((CursorWrapper)cursor).getWrappedCursor()){

					old.close();
					mCursor = cursor;
					// The recycled pool is cleared so views bound to the old cursor's rows are not
					// reused for the new data.
					if(mSimpleRecyclerViewFragment != null && mSimpleRecyclerViewFragment.getRecyclerView() != null && mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool() != null)mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool().clear();
					notifyDataSetChanged();
					return;
				}
				else {

					mCursor = cursor;
					if(mSimpleRecyclerViewFragment != null && mSimpleRecyclerViewFragment.getRecyclerView() != null && mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool() != null)mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool().clear();
					notifyDataSetChanged();
					return;
				}
			}
			else if(cursor instanceof CursorWrapper && mCursor instanceof CursorWrapper){

				Cursor old = mCursor;

				if(((CursorWrapper)old).getWrappedCursor() != ((CursorWrapper)cursor).getWrappedCursor()
						&& !wraps(cursor, old) && !wraps(old, cursor)){

					old.close();
					mCursor = cursor;
					if(mSimpleRecyclerViewFragment != null && mSimpleRecyclerViewFragment.getRecyclerView() != null && mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool() != null)mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool().clear();
					notifyDataSetChanged();
					return;
				}
				else {

					mCursor = cursor;
					if(mSimpleRecyclerViewFragment != null && mSimpleRecyclerViewFragment.getRecyclerView() != null && mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool() != null)mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool().clear();
					notifyDataSetChanged();
					return;
				}
			}
			else {

				// Always false here, since the outer test already excludes the same instance.
				if(mCursor == cursor){

					return;
				}
				else {

					// Unless one cursor wraps the other, the old cursor is closed outright; it must
					// not be closed again by its owner.
					if(!wraps(cursor, mCursor) && !wraps(mCursor, cursor))mCursor.close();
					mCursor = cursor;
					if(mSimpleRecyclerViewFragment != null && mSimpleRecyclerViewFragment.getRecyclerView() != null && mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool() != null)mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool().clear();
					notifyDataSetChanged();
				}
			}
		}

		// First cursor, or setCursor(null) with none held; nothing is closed.
		if(mCursor == null){

			mCursor = cursor;
			if(mSimpleRecyclerViewFragment != null && mSimpleRecyclerViewFragment.getRecyclerView() != null && mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool() != null)mSimpleRecyclerViewFragment.getRecyclerView().getRecycledViewPool().clear();
			notifyDataSetChanged();
		}
	}

	/** Subclasses should use this to get the cursor */
	public Cursor getCursor(){

		return mCursor;
	}

	@Override
	public int getItemCount() {
		return (mCursor == null ? 0 : mCursor.getCount());
	}

	/**
	 * 
	 * Returns the first position that has the specified id and the specified version.
	 * If no version is specified, this will return the most recent version.
	 * 
	 *
	 * @param id
	 * @param version Gives the version number to find. Can be Optional.absent() if you don't
	 * want to worry about the version number and just want the newest.
	 * @return
	 */
	public Optional<Integer> findPosition(long id, Optional<Long> version){

		// No cursor yet means no rows to search.
		if(mCursor == null){

			return Optional.absent();
		}

		// Throws if the cursor lacks an "id" or "version" column.
		int colId = mCursor.getColumnIndexOrThrow("id");
		int colVersion = mCursor.getColumnIndexOrThrow("version");

		TreeMap<Long, Integer> versionToPosition = new TreeMap<Long, Integer>();

		final Cursor lock;

		// A filtered wrapper locks on its wrapped cursor, so every walk over the shared data takes
		// the same monitor.
		if(mCursor instanceof FilteredCursorWrapper){

			lock = ((FilteredCursorWrapper)mCursor).getWrappedCursor();
		}
		else {

			lock = mCursor;
		}

		synchronized (lock) {

			// Moves the shared cursor; callers that depend on its position must move it again
			// afterwards.
			mCursor.moveToFirst();

			if(!mCursor.isAfterLast()){

				do {

					long tid = mCursor.getLong(colId);
					if(tid == id){

						//have the correct id
						if(version.isPresent()){

							//version number has been specified, only accept correct version number
							long tversion = mCursor.getLong(colVersion);
							if(tversion == version.get()){

								//found it
								return Optional.of(mCursor.getPosition());
							}
						}
						else {

							//version not specified, load into map
							long tversion = mCursor.getLong(colVersion);
							// The TreeMap keeps versions sorted, so lastEntry gives the highest;
							// if a version repeats, the later row wins. With versions 2 and 5 at
							// rows 7 and 3, the result is 3.
							versionToPosition.put(tversion, mCursor.getPosition());
						}
					}

				} while(mCursor.moveToNext());
			} //if statement end
		}


		// A version that was asked for and not found ends here as absent.
		if(!version.isPresent() && !versionToPosition.isEmpty()){

			//take the latest version
			return  Optional.of(versionToPosition.lastEntry().getValue());
		}

		return Optional.absent();
	}

}
