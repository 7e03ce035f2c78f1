/*
 * Base fragment that shows a RecyclerView fed by a cursor loader, with an area of animated gears
 * on screen until data arrives. The loader is started in onActivityCreated. When a load finishes,
 * the cursor is optionally refiltered, the current scroll anchor is saved to shared preferences,
 * the cursor is placed in the adapter, and the anchor is restored by matching stored item ids.
 * View references are bound lazily by ensureList and dropped in onDestroyView, while the adapter
 * survives and is reattached to the next view. Subclasses supply the adapter, the layout manager,
 * the keepRow predicate and the search query.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapterIf;
import com.taldatra.app.adapters.lists.FeedAdapter;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.loaders.CursorFilterRecomputer;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.EventType;
import com.taldatra.app.util.SP;
import com.nolanlawson.supersaiyan.widget.SuperSaiyanRecyclerView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * Base class for simple decoupled activity with a background loader
 */
public abstract class SimpleRecyclerViewFragment<D> extends DelayedEventFragment<D> implements IfListFragment {
    private static final String TAG = "SimpleRecViewFragment";

    /**
     * Created with the fragment, so it posts to that thread's looper; it carries both the focus
     * request and the deferred empty check.
     */
    final private Handler mHandler = new Handler();

    /**
     * Posted from ensureList once the list is bound and removed in onDestroyView, so it does not
     * run after the list reference is dropped.
     */
    final private Runnable mRequestFocus = new Runnable() {
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };

    /**
     * Outlives the view: onDestroyView keeps it, and ensureList reattaches it to the next
     * RecyclerView.
     */
    RecyclerView.Adapter mAdapter;
    SuperSaiyanRecyclerView mSuperSaiyanRecyclerView;
    RecyclerView mList;
    View mEmptyView;
    RelativeLayout mProgressContainer;
    View mListContainer;
    /**
     * True while the list container rather than the progress area is visible. setListShown returns
     * early when asked for the current state, and ensureList resets this to false for each newly
     * bound view.
     */
    boolean mListShown;


    /**
     * Must return a BaseRecyclerCursorAdapter, because the cursor paths below cast getListAdapter
     * to that type.
     */
    public abstract RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter();

    /**
     * Called on every onResume. Scroll saving and restoring cast the result to
     * LinearLayoutManager, so those paths need that class or a subclass.
     */
    public abstract RecyclerView.LayoutManager createLayoutManager(Activity activity);

    public abstract boolean keepRow(Cursor cursor, String query, int option1, int option2, int option3, int option4,
            int option5, int option6, int option7, Set<Integer> selectedTypes, int option8,
            Map<Long, Boolean> flagsById, int option9);

    public abstract String searchQuery();

    /**
     * Swaps in a new cursor while keeping the reader's place, and the order matters. The current
     * anchor is saved first, then a feed-only step may overwrite the saved id and offset. Next the
     * cursor is set, and finally resumeScrollState scrolls to whichever row carries the saved id.
     */
    public void setListPositionToMatchNewCursor(Cursor newCursor) {
        saveScrollState();
        if (newCursor != null && !newCursor.isClosed() && newCursor.getCount() > 0) {
            // get WAS_AT but using new cursor ...
            Pair<Integer, Integer> wasAt = getPositionAndOffsetForTopItem();
            Pair<Long, Integer> wasHash = getIdAndOffsetForTopItem();
            BaseRecyclerCursorAdapter currentAdapter = (BaseRecyclerCursorAdapter) getListAdapter();
            if (currentAdapter != null && wasHash != null) {

                Cursor oldCursor = currentAdapter.getCursor();
                if (oldCursor != null && !oldCursor.isClosed() &&
                        wasAt.first >= 0 && wasAt.first < oldCursor.getCount() ) {

                    newCursor.moveToFirst();
                    // Runs only for the feed, only when both cursors start at input offset 0, and
                    // only when the anchor is the first row. The saved id is replaced with the
                    // hash of the new cursor's first row, so the restore lands on the new top row
                    // instead of following the old one downward.
                    if (this instanceof FeedFragment) {
                        int oldOffset = ((FilteredCursorWrapperWCount)oldCursor).getInputOffset();
                        int newOffset = ((FilteredCursorWrapperWCount)newCursor).getInputOffset();


                        if (oldOffset == 0 && newOffset == 0 && wasAt.first == 0) {

                            newCursor.moveToFirst();
                            long hashCodeN = 0;
                            long entryId = 0;
                            long committime = 0;
                            // Crumb rows are hashed from the newvalue column, read as the commit
                            // time, plus the type and user. All other rows are hashed from _id,
                            // type, user and committime. The result must equal the item id
                            // FeedAdapter reports, or findPosition will not find the row.
                            long entryTypeN = newCursor.getInt(newCursor.getColumnIndexOrThrow("eventtype"));
                            EventType et = EventType.findByValue((int) entryTypeN);
                            if (et == EventType.USERCRUMB) {
                                committime = newCursor.getLong(newCursor.getColumnIndexOrThrow("newvalue"));
                                long userId = newCursor.getLong(newCursor.getColumnIndexOrThrow("user_id"));

                                hashCodeN = FeedAdapter.getHashCode(committime, et.convert(), userId);
                            } else {
                                entryId = newCursor.getLong(newCursor.getColumnIndexOrThrow("_id"));
                                long userId = newCursor.getLong(newCursor.getColumnIndexOrThrow("user_id"));
                                committime = newCursor.getLong(newCursor.getColumnIndexOrThrow("committime"));

                                hashCodeN =  FeedAdapter.getHashCode(entryId, et.convert(), userId, committime);
                            }
                            SP.Editor e = SP.getDef().edit();
                            e.putLong(getListViewPosIdString(), hashCodeN);
                            // Example: if the old top item's id equals hashCodeN, its saved pixel
                            // offset (say -12) is kept. If a different row now heads the list, 0
                            // is stored so that row shows in full.
                            e.putInt(getListViewPosTopString(), wasHash.first == hashCodeN ? wasAt.second : 0);
                            e.apply();
                        }
                    }
                }
            }
        }
        // The adapter is created on demand, so the first delivered cursor creates one, even if
        // that cursor is null.
        if (getListAdapter() == null) {
            setListAdapter(createAdapter());
        }
        if (newCursor != null && !newCursor.isClosed()) {
            // don't reset the existing adapter/cursor combo, just set the cursor
            ((BaseRecyclerCursorAdapter)getListAdapter()).setCursor(newCursor);
            // On first display the item animator is removed so the initial fill is not animated.
            // setListShown restores getItemAnimator when the fade-in ends.
            if (! mListShown) {
                getRecyclerView().setItemAnimator(null);
                setListShown(true, true, true);
            }
            // Must run after setCursor so that findPosition searches the new rows.
            resumeScrollState();
        } else {
            ((BaseRecyclerCursorAdapter)getListAdapter()).setCursor(null);
        }

    }


    @Override
	public void onLoadFinishedAfterDrawerClose(Loader<D> cursorLoader, D inData) {
		// Results from other loaders, and data that is not a Cursor, are ignored, and the current
		// cursor stays in place.
		if (cursorLoader.getId() == getLoaderId() && (inData instanceof Cursor)) {
            Cursor data = (Cursor) inData;
            // loaders 1 and 2 deliver their cursor without recomputing the filter
            boolean useCursorAsIs = cursorLoader.getId() == Constants.LOADER_TREE || cursorLoader.getId() == Constants.LOADER_SYNC;
            // The cast to SimpleRecyclerViewFragment<Cursor> is unchecked, and because of erasure
            // it cannot fail at runtime.
            Cursor toSet = useCursorAsIs ? data : CursorFilterRecomputer.recomputeCursorFilterAndReturnCursor(data, (SimpleRecyclerViewFragment<Cursor>) this);
            // now move list to position that makes sense ...
            setListPositionToMatchNewCursor(toSet);
        }
    }
    
    
    
	@Override
	public void onLoaderReset(Loader<D> loader) {
		// Drops the adapter's cursor when the loader's data becomes invalid. Nothing happens if no
		// adapter has been created yet.
		BaseRecyclerCursorAdapterIf adp = (BaseRecyclerCursorAdapterIf)getListAdapter();
		// Effectively a swap to null
		if (adp != null) {
			adp.setCursor(null);
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initLoader registers this fragment as the callbacks under getLoaderId(), and reuses an
		// existing loader with that id rather than creating a new one.
		super.onActivityCreated(savedInstanceState);
		// Calls onCreateLoader from appropriate level:
		getLoaderManager().initLoader(getLoaderId(), null, this);

	}

    @Override
    public void onResume() {
        // A new layout manager is installed on every resume, before super.onResume runs, so any
        // position held by the previous manager is dropped. The position kept in preferences is
        // what resumeScrollState restores.
        getRecyclerView().setLayoutManager(createLayoutManager(getActivity()));
        getRecyclerView().setHasFixedSize(true);
        super.onResume();
    }


    /**
     * Forces the existing loader to reload. It does nothing when the fragment is detached or the
     * loader was never initialised, so it never creates a loader.
     */
    public void restartLoader() {
        if (getActivity() != null) {
            LoaderManager lm = getLoaderManager();
            if (lm != null) {
                Loader loader = lm.getLoader(getLoaderId());
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    }
	
	/**
	 * If you wish to make your item on scroll to top visible in the center of the screen, call this method
	 */
	public void scrollPositionToMiddleOfScreen(int pos) {

		// Example with a 1000px screen and 100px rows: target offset is (1000-100)/2 = 450,
		// rowOffset is 450/100-1 = 3, and pxOffset is 450-400 = 50. So pos 10 scrolls to row 7
		// with a 50px offset. For pos 2, pos-rowOffset is -1, so it scrolls to row 0 with no
		// offset. Other layout manager types leave the list unmoved.
		if (getLayoutManager() instanceof LinearLayoutManager) {
			LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
			int firstVisibleItem = llm.findFirstVisibleItemPosition();
			// Uses the full screen height from MainActivity's static configuration, not the
			// RecyclerView's own height.
			int recyclerViewHeight = (int) (MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity);
			View firstVisibleItemView = llm.findViewByPosition(firstVisibleItem);
			// Row height is taken from the first visible row. When that view isn't laid out, it
			// falls back to 76dp converted to pixels.
			int rowHeightPx = firstVisibleItemView != null ? firstVisibleItemView.getHeight() : (int) (76.0f * MainActivity.sDensity);

			int tgtOffsetFromTopInPx = (recyclerViewHeight - rowHeightPx) / 2; // how far down from the top would the user like their row to begin?
			int rowOffset = tgtOffsetFromTopInPx / rowHeightPx - 1;
			int pxOffset = tgtOffsetFromTopInPx - (tgtOffsetFromTopInPx / rowHeightPx) * rowHeightPx;

			int scrPos = Math.max(0, pos - rowOffset);
			int offsetInRowPx = pos - rowOffset >= 0 ? pxOffset : 0;
			if (getRecyclerView() != null) {
				getRecyclerView().smoothScrollBy(0, 1);
			}

			llm.scrollToPositionWithOffset(scrPos, offsetInRowPx);
		}

	}

    /**
     * Reads the anchor position and pixel offset from the layout manager's saved state, using
     * reflection on its mAnchorPosition and mAnchorOffset fields. If the fields can't be read, the
     * pair is (0, 0). Null is returned only when there is no view, list or layout manager. The
     * cast requires a LinearLayoutManager.
     */
    protected Pair<Integer, Integer> getPositionAndOffsetForTopItem() {
		
		Pair<Integer, Integer> ret = null;
		if (getView() != null && getRecyclerView() != null) {

			LinearLayoutManager llm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
			if (llm != null) {
				android.os.Parcelable state = llm.onSaveInstanceState();
				int index = 0;
				int top = 0;
				try {
					Field nameField = state.getClass().getDeclaredField("mAnchorPosition");
					nameField.setAccessible(true);
					index = nameField.getInt(state);

					Field fieldY = state.getClass().getDeclaredField("mAnchorOffset");
					fieldY.setAccessible(true);
					top = fieldY.getInt(state);


				} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
					e.printStackTrace();
				}

				ret = new Pair<>(index, top);
			}

		}
		return ret;
	}
    
    

    /**
     * Get the item id and offset of the top item ...
     */
    protected Pair<Long, Integer> getIdAndOffsetForTopItem() {
        // Maps the anchor position to the adapter's item id and keeps the offset. Null is returned
        // when there is no anchor or no adapter.
        Pair<Long, Integer> result;
        Pair<Integer, Integer> rawPos = getPositionAndOffsetForTopItem();
        if (rawPos != null && getListAdapter() != null) {
            int index = rawPos.first;
            int top = rawPos.second;
			long itemId = getListAdapter().getItemId(index);
            result = new Pair<>(itemId, top);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Saves the current scroll position of the list to preferences
     */
    protected void saveScrollState() {
        // Stores the anchor as an item id, a pixel offset and a stackFromEnd flag under the
        // subclass's preference keys; resumeScrollState acts only when all three keys exist.
        // Nothing is saved when there is no view, list or first child.
        Log.e("e", "SIMPLERECYCLERVIEW SAVING SCROLL STATE");
        if (getView() != null && getRecyclerView() != null) {
            LinearLayoutManager llm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            if (llm != null && llm.getChildAt(0) != null) {
                RecyclerView.Adapter adp = getRecyclerView().getAdapter();
                if (adp instanceof FeedAdapter) {
                    int refPos;
                    int refOffset;
                    boolean stackFromEnd;
                    // The first child's VIEW_TYPE_TAG must hold an Integer view type, since it is
                    // unboxed to int here.
                    int fvPos = (int)(llm.getChildAt(0).getTag(R.id.VIEW_TYPE_TAG));
                    // A loading row (TYPE_LOADING) as the first child marks the layout as anchored
                    // at the end, so the last visible row becomes the reference and stackFromEnd
                    // is saved as true; any other tag anchors on the first visible row.
                    if (fvPos == FeedAdapter.TYPE_LOADING) {
                        refPos = llm.findLastVisibleItemPosition();
                        // findViewByPosition takes an adapter position, so refPos looks up the
                        // view of the last visible row.
                        refOffset = llm.findViewByPosition(refPos).getTop();
                        stackFromEnd = true;
                    } else {
                        refPos = llm.findFirstVisibleItemPosition();
                        refOffset = llm.getChildAt(0).getTop();
                        stackFromEnd = false;
                    }

                    // Example: if the first visible row is position 4 and its top sits 20px above
                    // the list, that row's item id is stored along with an offset of -20.
                    long id = getListAdapter().getItemId(refPos);
                    SP.Editor e = SP.getDef().edit();
                    e.putLong(getListViewPosIdString(), id);
                    e.putInt(getListViewPosTopString(), refOffset);
                    e.putBoolean(getListViewStackFromEnd(), stackFromEnd);
                    e.apply();

                    Log.e("e", "SAVED FEED SCROLL STATE pos=" + refPos + " idhash=" + id + " offset=" + refOffset + " stackFromEnd=" + stackFromEnd + " LOADER OFFSET=" + SP.getDef().getInt("FEED_LOADER_OFFSET", Constants.DEFAULT_LOADER_OFFSET));
                } else {
                    // For lists other than the feed, the anchor comes from the saved-state
                    // position. An id of -1 (RecyclerView.NO_ID) is skipped, so the previously
                    // saved state remains.
                    Pair<Long, Integer> id = getIdAndOffsetForTopItem();
                    if (id != null && id.first != -1) {
                        SP.Editor e = SP.getDef().edit();
                        e.putLong(getListViewPosIdString(), id.first);
                        e.putInt(getListViewPosTopString(), id.second);
                        e.putBoolean(getListViewStackFromEnd(), false);
                        e.apply();
                        Log.e("e", "SAVED SCROLL STATE " + getListViewPosIdString() + " " + id.first + " " + id.second);
                    } else {
                        Log.e("e", "SAVED SCROLL STATE IS NULL");
                    }
                }
            }
        }
    }

    // returns the adapter position whose item id matches the given hash code, if any
    public Optional<Integer> findPosition(long hashCode) {
        Optional<Integer> ret;
        RecyclerView.Adapter adp = getListAdapter();
        // Linear scan comparing each item id with the stored value, returning the first match. An
        // adapter must already be set. The value -1, which resumeScrollState uses as its default
        // when no id is stored, is never searched for.
        if (adp.getItemCount() == 0) {
            ret = Optional.absent();
        } else if (hashCode == -1) {
            ret = Optional.absent();
        } else {
            int size = adp.getItemCount();
            for (int position = 0; position < size; position++) {
                long thisHash = adp.getItemId(position);
                if (thisHash == hashCode) {
                    return Optional.of(position);
                }
            }
            ret = Optional.absent();
        }
        return ret;
    }




    /**
     * Restores the scroll position saved by saveScrollState
     */
    protected void resumeScrollState() {
        // Applies stackFromEnd, then scrolls to the row whose item id matches the saved one, at
        // the saved offset. If no row matches, it scrolls to the top. Nothing changes unless all
        // three preference keys exist.
        Log.e("e", "SIMPLERECYCLERVIEW RESUMING SCROLL STATE");
        if (getView() != null && getRecyclerView() != null) {
            LinearLayoutManager llm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            if (llm != null) {
                RecyclerView.Adapter adp = getListAdapter();
                if (adp != null && SP.getDef().contains(getListViewPosIdString()) && SP.getDef().contains(getListViewPosTopString()) && SP.getDef().contains(getListViewStackFromEnd())) {
                    long id = SP.getDef().getLong(getListViewPosIdString(), -1);
                    int top = SP.getDef().getInt(getListViewPosTopString(), 0);
                    boolean stackFromEnd = SP.getDef().getBoolean(getListViewStackFromEnd(), false);
                    Log.e("e", "SIMPLERECYCLERVIEW RESUMING SCROLL STATE READ " + getListViewPosIdString() + " hashCode=" + id + " top=" + top + " stackFromEnd=" + stackFromEnd  + " LOADER OFFSET=" + SP.getDef().getInt("FEED_LOADER_OFFSET", Constants.DEFAULT_LOADER_OFFSET));

                    llm.setStackFromEnd(stackFromEnd);
                    Optional<Integer> pos = findPosition(id);
                    if (pos.isPresent()) {
                        llm.scrollToPositionWithOffset(pos.get(), top);
                        Log.e("e", "FINISHED RESUME SCROLL STATE TO POSITION " + pos.get() + " top=" + top);
                    } else {
                        llm.scrollToPositionWithOffset(0, 0);
                        Log.e("e", "DEFAULTING RESUME SCROLL STATE TO 0,0");
                    }
                }
            }
        }
    }

    /**
     * These overrides route the base class's state hooks to the preference-backed scroll methods.
     */
    @Override
    protected void saveState() {
        saveScrollState();
    }

    @Override
    protected void resumeState() {
        resumeScrollState();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds the views and fills the progress area with gears straight away, before any data
		// arrives.
		ensureList();
		startProgressAnimation();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling the pending focus request and clearing the view references lets ensureList
		// rebind to the next view. mAdapter is kept so it can be reattached.
		mHandler.removeCallbacks(mRequestFocus);
		mList = null;
		mListShown = false;
		mListContainer = null;
		mEmptyView = null;
		mProgressContainer = null;
	}

	public void setListAdapter(RecyclerView.Adapter adapter) {
		// hadAdapter is read before assignment, so only the first adapter placed on a hidden list
		// triggers showing it; ensureList clears mAdapter before calling here for that reason. The
		// list animates in only when the view is attached to a window.
		boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
			if (!mListShown && !hadAdapter) {
				// The list was hidden, and previously didn't have an
				// adapter.  It is now time to show it.
				setListShown(true, getView().getWindowToken() != null, true);
			}
		}
	}


	public void checkAdapterIsEmpty() {
		// Posted so the count is read after the current message finishes. Each view fades only
		// when its visibility actually changes, so repeated calls don't restart the animations.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getListAdapter().getItemCount() == 0) {
					if (mEmptyView != null && mEmptyView.getVisibility() == View.GONE) {
						mEmptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
						mEmptyView.setVisibility(View.VISIBLE);
					}

					if (mList != null && mList.getVisibility() == View.VISIBLE) {
						mList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
						mList.setVisibility(View.GONE);
					}
				} else {
					if (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE) {
						mEmptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
						mEmptyView.setVisibility(View.GONE);
					}

					if (mList != null && mList.getVisibility() == View.GONE) {
						mList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
						mList.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Get the RecyclerView of this fragment. Returns null while the fragment has no view yet.
	 */
	public RecyclerView getRecyclerView() {
		// Binds lazily, so whichever caller comes first gets the list as soon as the view exists.
		ensureList();
		return mList;
	}
    
    public RecyclerView.LayoutManager getLayoutManager() {
        // Throws when the fragment has no view, since getRecyclerView then returns null.
        return getRecyclerView().getLayoutManager();
    }
    
    
    
    // plugged into setListShown ...
	protected RecyclerView.ItemAnimator getItemAnimator() {
		// Installed when the list's fade-in ends; override this to change the animator used after
		// first display.
		return new DefaultItemAnimator();
	}
    
	protected void setListShown(boolean shown, boolean animate, boolean ensureList) {
		if (ensureList) {
			ensureList();
		}
		// Requires a layout with a progress container. A root that is itself the RecyclerView
		// leaves the container null and ends up here.
		if (mProgressContainer == null) {
			throw new IllegalStateException("Can't be used with a custom content view");
		}
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			if (animate) {
				Animation fadein = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				fadein.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// restore the item animator once the list has faded in

						getRecyclerView().setItemAnimator(getItemAnimator());
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				// The progress area fades out while the list fades in. Visibility switches
				// immediately, and the animations only affect drawing.
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				mListContainer.startAnimation(fadein);
				mProgressContainer.setVisibility(View.GONE);
				mListContainer.setVisibility(View.VISIBLE);
			} else {
				mProgressContainer.clearAnimation();
				mListContainer.clearAnimation();
				mProgressContainer.setVisibility(View.GONE);
				mListContainer.setVisibility(View.VISIBLE);
			}
			// The gear views are removed once the list shows, and startProgressAnimation rebuilds
			// them when it hides again.
			stopProgressAnimation();
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
				mListContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.GONE);
			startProgressAnimation();
		}
	}

	private void stopProgressAnimation() {
		mProgressContainer.removeAllViews();
	}

	private void startProgressAnimation() {
		// Clearing first keeps repeated calls from stacking several gear sets.
		mProgressContainer.removeAllViews();


		ImageView ivG2a = new ImageView(getActivity());
		Drawable dG2a = getResources().getDrawable(R.drawable.gear2a);
		ivG2a.setImageDrawable(dG2a);
		ImageView ivG2b = new ImageView(getActivity());
		Drawable dG2b = getResources().getDrawable(R.drawable.gear2b);
		ivG2b.setImageDrawable(dG2b);
		ImageView ivG3 = new ImageView(getActivity());
		Drawable dG3 = getResources().getDrawable(R.drawable.gear3);
		ivG3.setImageDrawable(dG3);
		ImageView ivG1 = new ImageView(getActivity());
		Drawable dG1 = getResources().getDrawable(R.drawable.gear1);
		ivG1.setImageDrawable(dG1);

		int toolbarHeight = 0;
		TypedValue tv = new TypedValue();
		// Toolbar height comes from the theme's actionBarSize and stays 0 if that can't be
		// resolved. It is subtracted from the screen height to give the area the gears are centred
		// in.
		if (getActivity() != null && getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}


		int viewPortWidthPx = (int) (MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity);
		int viewPortHeightPx = (int) (MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity) - toolbarHeight;

		// need to compute the intrinsic size of the group, and scale appropriately ...
		// discover group size at intrinsic scale
		Pair<Integer, Integer> intrinsicGroupSize = computeIntrinsicGroupSizePx(dG1, dG2a, dG2b, dG3);

		// Scales the group so its larger relative dimension covers 55% of the viewport. Example: a
		// 200x300 group on a 1000x1500 viewport covers max(0.2, 0.2) = 0.2, giving a scaleFactor
		// of 0.55/0.2 = 2.75.
		float intrinsicScreenCoverage = Math.max(
				((float) intrinsicGroupSize.first) / viewPortWidthPx,
				((float) intrinsicGroupSize.second) / viewPortHeightPx);
		float targetScreenCoverage = (float) 0.55;

		float scaleFactor = targetScreenCoverage / intrinsicScreenCoverage;

		// scale each drawable
        int wG2a = (int) (dG2a.getIntrinsicWidth() * scaleFactor);
		int hG2a = (int) (dG2a.getIntrinsicHeight() * scaleFactor);
		int wG2b = (int) (dG2b.getIntrinsicWidth() * scaleFactor);
		int hG2b = (int) (dG2b.getIntrinsicHeight() * scaleFactor);
		int wG3 = (int) (dG3.getIntrinsicWidth() * scaleFactor);
		int hG3 = (int) (dG3.getIntrinsicHeight() * scaleFactor);
		int wG1 = (int) (dG1.getIntrinsicWidth() * scaleFactor);
		int hG1 = (int) (dG1.getIntrinsicHeight() * scaleFactor);

		// operations done in px

        // relative to g1, put it down and to the left
        final double g2Rotation = Math.PI * 4 / 12;
		// g2Rotation is 60 degrees. With hG1 = 100 the distance is 100-34 = 66, giving a top of
		// (int)(0.866*66) = 57 and a left of (int)(0.5*66) = 33.
		int g2TopVsg1 = (int) (Math.sin(g2Rotation) * ((hG1) - (hG1 * 0.34)));
		int g2LeftVsg1 = (int) (Math.cos(g2Rotation) * ((hG1) - (hG1 * 0.34)));

		// totalGroupWidth computation based on g3BottomRight
		int g3BottomRight = (int) (wG2a / 2 + g2LeftVsg1 + (wG2b / 2) - (wG2b * 0.2));
		int totalGroupWidth = g3BottomRight + wG3;
		int totalGroupHeight = g2TopVsg1 + hG2a;

		// Half of the spare space on each axis centres the group in the viewport.
		int globalOffsetTop = (viewPortHeightPx - totalGroupHeight) / 2;
        int globalOffsetLeft = (viewPortWidthPx - totalGroupWidth) / 2;

		// draw g2a
		RelativeLayout.LayoutParams pG2a = new RelativeLayout.LayoutParams(wG2a, hG2a);
		pG2a.leftMargin = globalOffsetLeft + g2LeftVsg1;
		pG2a.topMargin = globalOffsetTop + g2TopVsg1;
		mProgressContainer.addView(ivG2a, pG2a);
		Animation aG2a = AnimationUtils.loadAnimation(getActivity(), R.anim.gear2);
		ivG2a.startAnimation(aG2a);

		// draw g2b
		RelativeLayout.LayoutParams pG2b = new RelativeLayout.LayoutParams(wG2b, hG2b);
        // g2b is centred over g2a by aligning the midpoints of the two views.
        pG2b.leftMargin = globalOffsetLeft + g2LeftVsg1 + (wG2a / 2) - (wG2b / 2); // more to the right
        pG2b.topMargin = globalOffsetTop + g2TopVsg1 + (hG2a / 2) - (hG2b / 2); // more to the bottom
		mProgressContainer.addView(ivG2b, pG2b);
		Animation aG2b = AnimationUtils.loadAnimation(getActivity(), R.anim.gear2);
		ivG2b.startAnimation(aG2b);

		// draw g3
		RelativeLayout.LayoutParams pG3 = new RelativeLayout.LayoutParams(wG3, hG3);
		// g3's left edge equals g3BottomRight, so totalGroupWidth ends at g3's right edge.
		pG3.leftMargin = (int) (wG2a / 2 + g2LeftVsg1 + (wG2b / 2) - (wG2b * 0.2)) + globalOffsetLeft;
		pG3.topMargin = globalOffsetTop + g2TopVsg1 + (int)(-hG3*0.15); // a little higher
        mProgressContainer.addView(ivG3, pG3);
		Animation aG3 = AnimationUtils.loadAnimation(getActivity(), R.anim.gear3);
        ivG3.startAnimation(aG3);

        // draw g1
		RelativeLayout.LayoutParams pG1 = new RelativeLayout.LayoutParams(wG1, hG1);
		pG1.leftMargin = globalOffsetLeft;
		pG1.topMargin = globalOffsetTop;
        // g1 is added last; as the final RelativeLayout child, it draws over the other gears.
        mProgressContainer.addView(ivG1, pG1);
		Animation aG1 = AnimationUtils.loadAnimation(getActivity(), R.anim.gear1);
		ivG1.startAnimation(aG1);
		// have to draw in order
	}


	/**
	 * Useful method for determining allowed drawable scalings without knowing any scale factor,
	 * relative to a natural scale of 1.0.
	 */
	private Pair<Integer, Integer> computeIntrinsicGroupSizePx(Drawable dG1, Drawable dG2a, Drawable dG2b, Drawable dG3) {

		// need to compute the intrinsic size of the group
		int wG2a = dG2a.getIntrinsicWidth();
		int hG2a = dG2a.getIntrinsicHeight();
		int wG2b = dG2b.getIntrinsicWidth();
		int hG2b = dG2b.getIntrinsicHeight();
		int wG3 = dG3.getIntrinsicWidth();
		int hG3 = dG3.getIntrinsicHeight();
		int wG1 = dG1.getIntrinsicWidth();
		int hG1 = dG1.getIntrinsicHeight();


		// relative to g1, put it down and to the left
		final double g2Rotation = Math.PI * 4 / 12;
		// Mirrors the placement maths of startProgressAnimation at scale 1.0. The two must change
		// together, or the scale factor will size the group wrongly.
		int g2TopVsg1 = (int) (Math.sin(g2Rotation) * ((hG1) - (hG1 * 0.34)));
		int g2LeftVsg1 = (int) (Math.cos(g2Rotation) * ((hG1) - (hG1 * 0.34)));

		// totalGroupWidth computation based on g3BottomRight
		int g3BottomRight = (int) (wG2a / 2 + g2LeftVsg1 + (wG2b / 2) - (wG2b * 0.2));
		int totalGroupWidth = g3BottomRight + wG3;
		int totalGroupHeight = g2TopVsg1 + hG2a;

		return new Pair<Integer, Integer>(totalGroupWidth, totalGroupHeight);
	}


	public RecyclerView.Adapter getListAdapter() {
		return mAdapter;
	}


	private void ensureList() {
		// Returns at once when the list is already bound or the view doesn't exist yet, so it can
		// be called freely.
		if (mList != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			return;
		}
		// A root that is itself the RecyclerView binds no empty view or progress container, so
		// setListShown can't be used with it.
		if (root instanceof RecyclerView) {
			mList = (RecyclerView) root;
		} else {
			mEmptyView = root.findViewById(android.R.id.empty);
			mProgressContainer = (RelativeLayout)root.findViewById(android.R.id.progress);
			mListContainer = root.findViewById(R.id.listContainer);
			mSuperSaiyanRecyclerView = (SuperSaiyanRecyclerView) root.findViewById(R.id.scroll);
			View rawListView = root.findViewById(android.R.id.list);
			// The layout must contain a RecyclerView with id android.R.id.list; anything else
			// throws.
			if (!(rawListView instanceof RecyclerView)) {
				throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a CardRecyclerView class");
			} else {
				mList = (RecyclerView) rawListView;
				if (mList == null) {
					throw new RuntimeException("Your content must have a RecyclerView whose id attribute is 'android.R.id.list'");
				}
			}
		}
		
		// Each newly bound view starts hidden. An adapter kept from an earlier view is cleared and
		// then reattached, so setListAdapter treats it as new and shows the list.
		mListShown = false;
		if (mAdapter != null) {
			RecyclerView.Adapter adapter = mAdapter;
			mAdapter = null;
			setListAdapter(adapter);
		} else {
			// We are starting without an adapter, so assume we won't
			// have our data right away and start with the progress indicator.
			if (mProgressContainer != null) {
				// With no adapter the progress gears show, without animation, because the view has
				// only just been created.
				setListShown(false, false, false);
			}
		}
		// Focus is requested after the current message, once the newly bound list is in place.
		mHandler.post(mRequestFocus);
	}
	
	
}
