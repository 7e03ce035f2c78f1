/*
 * Makes a grid report the full height of all its rows while expanded, instead of the height its
 * parent offers, by measuring it under a very large AT_MOST limit. setExpanded switches the mode
 * and asks for a new layout.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that, once expanded, is as tall as all its rows, so that it can sit inside a scrolling
 * view (a GridView there would otherwise show a single row and scroll by itself).
 */
public class ExpandableHeightGridView extends GridView {

    /**
     * Off by default, so the grid measures like a plain GridView until setExpanded(true) is
     * called.
     */
    private boolean mExpanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mExpanded) {
            // Measure with all the height there could be, then keep the height the rows need.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            // The shift keeps the size within the 30 bits a MeasureSpec leaves beside its two mode
            // bits. AT_MOST lets GridView add up the heights of all its rows.
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                // Stores the measured height in the layout params, so they also carry the full
                // height.
                params.height = getMeasuredHeight();
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
