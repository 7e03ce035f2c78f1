/*
 * A pager whose size and position are read and written through its layout params: width and height
 * as raw sizes, and x and y as left and top margins. It also reports the current page's scale when
 * its adapter is a PhotoPagerCursorAdapter.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.taldatra.app.adapters.PhotoPagerCursorAdapter;

public class CustomViewPager extends HackyViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getCurrentItemScale() {
        // Any other adapter, or none, reports a neutral scale of 1.
        return getAdapter() != null && getAdapter() instanceof PhotoPagerCursorAdapter
                ? ((PhotoPagerCursorAdapter) getAdapter()).getCurrentItemScale()
                : 1;
    }

    public void setContentHeight(int contentHeight) {
        // Each setter changes one field and passes the same params back through setLayoutParams,
        // which requests a new layout; every accessor needs the view to already have layout
        // params.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = contentHeight;
        setLayoutParams(layoutParams);
    }

    public void setContentWidth(int contentWidth) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = contentWidth;
        setLayoutParams(layoutParams);
    }

    public int getContentHeight() {
        return getLayoutParams().height;
    }

    public int getContentWidth() {
        return getLayoutParams().width;
    }

    public int getContentX() {
        // The x and y accessors cast to MarginLayoutParams, so the parent must supply
        // margin-capable params or they throw ClassCastException.
        return ((ViewGroup.MarginLayoutParams)getLayoutParams()).leftMargin;
    }

    public void setContentX(int contentX) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)getLayoutParams();
        layoutParams.leftMargin = contentX;
        setLayoutParams(layoutParams);
    }

    public int getContentY() {
        return ((ViewGroup.MarginLayoutParams)getLayoutParams()).topMargin;
    }

    public void setContentY(int contentY) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)getLayoutParams();
        layoutParams.topMargin = contentY;
        setLayoutParams(layoutParams);
    }
}
