package com.taldatra.app.adapters.lists;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

/**
 * Keeps a window of `limit` rows, starting at currentOffset, and asks for the window to shift by
 * half a page when either end of the visible range comes within visibleThreshold rows of the
 * loaded edge.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 80;
    // How many items we request per page.
    private int limit = 300;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = false;
    private LinearLayoutManager mLayoutManager;

    /**
     * The starting offset is read once from preferences when the listener is created, so a later
     * change to that preference does not move an existing listener.
     */
    private int currentOffset = SP.getDef().getInt("FEED_LOADER_OFFSET", Constants.DEFAULT_LOADER_OFFSET);
    /**
     * loadingOffset equals currentOffset while nothing is pending, and holds the offset of the
     * last request while one is in flight.
     */
    private int loadingOffset = currentOffset;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // The adapter must be a BaseRecyclerCursorAdapter whose cursor is a
        // FilteredCursorWrapperWCount, or the casts below throw.
        if (view==null || view.getAdapter()==null || ((BaseRecyclerCursorAdapter) view.getAdapter()).getCursor()==null)
            return;

        RecyclerView.Adapter adapter = view.getAdapter();
        int totalItemCount = adapter.getItemCount();
        // Counts all available filtered records, not just the loaded window, so the forward shift
        // can be capped at the end.
        int availableItemCount = ((FilteredCursorWrapperWCount)((BaseRecyclerCursorAdapter) adapter).getCursor()).getAvailableCount();

        int newOffset = 0;

        int firstVisibleItemPosition = getFirstVisibleItemPosition();
        int lastVisibleItemPosition = getLastVisibleItemPosition();

        boolean isAllowLoadMore = false;

        // The end check runs first, so when both ends are near (a short list) only a forward shift
        // is considered.
        if (lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            // SCROLLING TOWARDS LAST ITEM OR AT LAST ITEM

            // Check if we need to adjust current currentOffset as number of valid filtered records may change
            isAllowLoadMore = true;
            // Capped so the window's last page ends at the last available record. Example: with
            // 1000 available, limit 300 and offset 600, this gives min(700, 750) = 700. If fewer
            // than 300 records are available, the result is held at 0.
            newOffset = Math.max(0, Math.min(availableItemCount-limit, currentOffset+(limit/2)));
        } else if (firstVisibleItemPosition - visibleThreshold < 0) {
            isAllowLoadMore = true;
            // SCROLLING TOWARDS FIRST ITEM OR AT FIRST ITEM
            newOffset = Math.max(0, currentOffset-(limit/2));
        } else {
            // Neither end is within the threshold, nothing to load
            Log.e("e", "onScrolled-------dy: "+dy+" firstVis="+firstVisibleItemPosition+" lastVis="+lastVisibleItemPosition+" total="+totalItemCount + " allowedMore="+isAllowLoadMore);
            return;
        }

        Log.e("e", "onScrolled-------dy: "+dy+" firstVis="+firstVisibleItemPosition+" lastVis="+lastVisibleItemPosition+" total="+totalItemCount + " allowedMore="+isAllowLoadMore + " newOffset="+newOffset+" currentOffset="+currentOffset+" loading="+loading);

        // A request goes out only if the offset would change, and either nothing is pending or the
        // pending request was for a different offset. This stops the same shift from being
        // requested on every scroll event.
        if (isAllowLoadMore && newOffset!=currentOffset && ((loading && loadingOffset!=newOffset) || !loading)) {
            loading = true;
            loadingOffset = newOffset;
            // Subclasses must call onLoadComplete after the data arrives. Until then currentOffset
            // stays put and later shifts are measured from the old window.
            onLoadMore(limit, newOffset);

            if (newOffset > 0) {
                Log.e("e", "request offset:" + newOffset+", current offset:"+currentOffset);
            } else {
                Log.e("e", "request zero offset:" + newOffset+", current offset:"+currentOffset);
            }
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    private int getLastVisibleItemPosition() {
        int lastVisibleItemPosition = 0;
        if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        }
        return lastVisibleItemPosition;
    }

    private int getFirstVisibleItemPosition() {
        int firstVisibleItemPosition = 0;
        if (mLayoutManager instanceof LinearLayoutManager) {
            firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
        }
        return firstVisibleItemPosition;
    }

    // Defines the process for actually loading more data based on limit and offset
    public abstract void onLoadMore(int limit, int offset);

    /**
     * Commits the most recently requested offset, even when several requests went out before this
     * call.
     */
    public void onLoadComplete(){
        loading = false;
        currentOffset = loadingOffset;
    }
}
