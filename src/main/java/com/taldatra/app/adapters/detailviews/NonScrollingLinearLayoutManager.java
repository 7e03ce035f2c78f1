/*
 * A LinearLayoutManager that refuses vertical scrolling, so vertical drags go to the enclosing
 * scroll container while the items still lay out in vertical order.
 */
package com.taldatra.app.adapters.detailviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list layout that never scrolls by itself, for a list laid out at full height inside a
 * scrolling page.
 */
public class NonScrollingLinearLayoutManager extends LinearLayoutManager {

    public NonScrollingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        // The enclosing scroll view does the scrolling.
        return false;
    }
}
