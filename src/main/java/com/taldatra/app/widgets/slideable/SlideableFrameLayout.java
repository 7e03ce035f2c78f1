/*
 * FrameLayout whose horizontal position can be read and set as a fraction of its own width. Every
 * constructor creates a controller bound to this view, and both accessors just forward to it, so
 * the cached width and the retry for a width not yet known live in the controller.
 */
package com.taldatra.app.widgets.slideable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlideableFrameLayout extends android.widget.FrameLayout implements SlideableIf {

    private SlideableController mController ;

    public SlideableFrameLayout(Context context) {
        super(context);
        mController = new SlideableController(this);
    }

    public SlideableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mController = new SlideableController(this);
    }

    public SlideableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mController = new SlideableController(this);
    }

    public float getXfraction() {
        return mController.getXfraction();
    }

    public void setXfraction(float fraction) {
        mController.setXfraction(fraction);
    }

}
