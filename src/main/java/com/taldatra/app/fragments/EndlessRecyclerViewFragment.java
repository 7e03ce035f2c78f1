/*
 * Gives list fragments endless scrolling: on each resume it swaps in a fresh scroll listener on
 * the recycler view. When the listener asks to load more, the limit and offset are written to
 * default shared preferences under keys each subclass supplies.
 */
package com.taldatra.app.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;

import com.taldatra.app.adapters.lists.EndlessRecyclerViewScrollListener;
import com.taldatra.app.util.SP;

public abstract class EndlessRecyclerViewFragment extends SearchViewFragment {

    EndlessRecyclerViewScrollListener mEndlessRecyclerViewScrollListener;

    @Override
    public void onResume() {
        super.onResume();
        // Removing the old listener first keeps repeated resumes from stacking several listeners
        // on the same view.
        if (mEndlessRecyclerViewScrollListener != null) {
            getRecyclerView().removeOnScrollListener(mEndlessRecyclerViewScrollListener);
            mEndlessRecyclerViewScrollListener = null;
        }
        mEndlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
            @Override
            public void onLoadMore(int limit, int offset) {
                Log.e("e", "onLoadMore putting offset: " + offset);
                // apply() writes in the background, so readers of these keys may briefly see the
                // previous values.
                SP.getDef().edit().putInt(getLoaderLimitSP(), limit).putInt(getLoaderOffsetSP(), offset).apply();
            }
        };
        getRecyclerView().addOnScrollListener(mEndlessRecyclerViewScrollListener);
    }


    public abstract String getLoaderLimitSP();
    public abstract String getLoaderOffsetSP();

    public EndlessRecyclerViewScrollListener getEndlessRecyclerViewScrollListener() {
        return mEndlessRecyclerViewScrollListener;
    }

}
