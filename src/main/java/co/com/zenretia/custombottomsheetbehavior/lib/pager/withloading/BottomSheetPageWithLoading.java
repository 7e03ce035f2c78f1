/*
 * Each page fetches the data for its adapter position through the subclass's
 * getBottomSheetDataAsync and queues the result on its pager instead of drawing it. load sets mId
 * from the adapter, shows the loading state, then starts the fetch. The callback drops results
 * that no longer match the id at the page's position.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import android.view.LayoutInflater;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;

import java.lang.ref.WeakReference;

/**
 * A page that loads the data of the object at its adapter position in the background. The data
 * is handed to the pager, which shows it once the map, the pager and the sheet have come to rest.
 */
public abstract class BottomSheetPageWithLoading extends BottomSheetPage {

    public interface OnBottomSheetDataLoadedCallback {
        /**
         * Runs on the main thread; data is null when the object could not be loaded.
         */
        void onDataLoaded(BottomSheetDataWithLoading bottomSheetData);
    }

    /**
     * Weak, so results arriving after the pager is collected are dropped.
     */
    protected final WeakReference<BottomSheetViewPagerWithLoading> mViewPagerRef;

    /**
     * The id of the object the page shows.
     */
    protected long mId;

    public BottomSheetPageWithLoading(LayoutInflater inflater, BottomSheetViewPagerWithLoading viewPager,
                                      int pageHash) {
        super(inflater, viewPager, pageHash);
        mViewPagerRef = new WeakReference<>(viewPager);
    }

    public BottomSheetViewPagerWithLoading viewPager() {
        return mViewPagerRef.get();
    }

    private BottomSheetPagerAdapterWithLoading adapter() {
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        return pager == null ? null : (BottomSheetPagerAdapterWithLoading) pager.getAdapter();
    }

    /**
     * Fetches the object at position and hands it to cb, on the main thread as the callback
     * requires, or null on failure.
     */
    protected abstract void getBottomSheetDataAsync(int position, OnBottomSheetDataLoadedCallback cb);

    @Override
    protected void setNewAdapterPosition(int position) {
        super.setNewAdapterPosition(position);
        BottomSheetPagerAdapterWithLoading adapter = adapter();
        if (adapter != null) {
            // With no adapter the page keeps its previous id.
            mId = adapter.getIdAtPosition(position);
        }
    }

    /**
     * Clears the page and loads the data of the object now at its position. Data that arrives
     * after the position was given another object is dropped. A page of id 0 is where a new
     * object is entered: nothing is stored for it, so it keeps what the transition that opened
     * it filled in rather than being cleared again by an empty load.
     */
    public void load() {
        BottomSheetPagerAdapterWithLoading adapter = adapter();
        if (adapter != null) {
            // Read again here because the object at mPosition may have changed since the position
            // was set.
            mId = adapter.getIdAtPosition(mPosition);
        }
        setUILoading();
        if (mId == 0) {
            return;
        }
        getBottomSheetDataAsync(mPosition, new OnBottomSheetDataLoadedCallback() {
            @Override
            public void onDataLoaded(BottomSheetDataWithLoading bottomSheetData) {
                BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
                BottomSheetPagerAdapterWithLoading adp = adapter();
                // Example: data for id 5 arriving while the position now holds id 9 is dropped.
                // Null data and a missing adapter always pass, so a failed load still reaches the
                // page; a collected pager drops everything.
                if (pager != null && (bottomSheetData == null || adp == null
                        || adp.getIdAtPosition(mPosition) == bottomSheetData.getId())) {
                    pager.addTask(BottomSheetPageWithLoading.this, bottomSheetData);
                }
            }
        });
    }
}
