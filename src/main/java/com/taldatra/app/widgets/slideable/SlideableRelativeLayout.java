/*
 * RelativeLayout that can be positioned sideways by a fraction of its own width. Each of the three
 * constructors builds its own controller for this view, and the getter and setter delegate to it
 * unchanged, so a fraction set before layout is applied on the first pre-draw pass.
 */
package com.taldatra.app.widgets.slideable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SlideableRelativeLayout extends RelativeLayout implements SlideableIf {

    private SlideableController mController ;

    public SlideableRelativeLayout(Context context) {
        super(context);
        mController = new SlideableController(this);
    }

    public SlideableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mController = new SlideableController(this);
    }

    public SlideableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
