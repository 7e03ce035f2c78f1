/*
 * A frame layout whose stealTouches flag decides whether it intercepts every touch before its
 * children see it.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Really simple FrameLayout subclass that just steals all touch input when calling stealTouches().
 */
public class TouchStealingFrameLayout extends FrameLayout {
    private boolean mStealTouches = false;

    public TouchStealingFrameLayout(Context context) {
        super(context);
    }

    public TouchStealingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchStealingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void stealTouches(boolean stealTouches) {
        mStealTouches = stealTouches;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true makes the framework send children a cancel and route the rest of the
        // gesture to this layout's own onTouchEvent. Until that happens, the flag is read afresh
        // for each event.
        return mStealTouches;
    }
}
