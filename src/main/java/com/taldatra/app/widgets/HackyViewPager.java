/*
 * Passes touch events to ViewPager unchanged. When either handler throws IllegalArgumentException,
 * it answers false, so the pager neither intercepts nor consumes that one event.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for pages that zoom with two fingers (photos). Pinching while the pager looks at
 * the touches can make ViewPager ask for a pointer that has already gone up, which throws; such
 * an event is dropped instead of crashing the screen.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Only IllegalArgumentException is caught; any other exception from ViewPager still
            // propagates.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index out of range: leave the gesture to the page
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Same guard as for interception, here for the pager's own drag handling.
            return false;
        }
    }
}
