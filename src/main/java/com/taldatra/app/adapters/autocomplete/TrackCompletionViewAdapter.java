/*
 * Completion adapter for tracks. It hides the row icon and inflates the constructor's layout both
 * in the base adapter and for dropdown rows.
 */
package com.taldatra.app.adapters.autocomplete;

import android.app.Activity;
import android.support.annotation.LayoutRes;

import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.ItemTokenView;

import java.util.List;

public class TrackCompletionViewAdapter extends ItemCompletionViewAdapter {
    /**
     * Kept so that getDropdownLayoutRes returns the same layout the superclass received.
     */
    @LayoutRes
    private int mLayoutRes;

    public TrackCompletionViewAdapter(final Activity activity, @LayoutRes final int layoutRes, List<Item> tracks, ItemTokenView completionView) {
        super(activity, layoutRes, tracks, completionView);
        mLayoutRes = layoutRes;
    }

    @Override
    public boolean showIcon() {
        return false;
    }

    @LayoutRes
    @Override
    public int getDropdownLayoutRes() {
        return mLayoutRes;
    }
}
