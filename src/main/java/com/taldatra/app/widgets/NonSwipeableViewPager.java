/*
 * Gates both of ViewPager's touch entry points on one flag. When swiping is off, the pager never
 * intercepts or handles a drag, so the touches go to its children.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, so that a flow of pages (the intro) only moves on
 * through its own buttons where a page must be completed first. Pages can still be changed from
 * code with setCurrentItem.
 */
public class NonSwipeableViewPager extends ViewPager {

    private boolean mAllowSwipe = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowSwipe(boolean allowSwipe) {
        // No layout or redraw is needed; the flag is read on the next touch event.
        mAllowSwipe = allowSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: while swiping is off, super is never called, so ViewPager's drag tracking
        // sees none of these events.
        return mAllowSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mAllowSwipe && super.onTouchEvent(ev);
    }
}
