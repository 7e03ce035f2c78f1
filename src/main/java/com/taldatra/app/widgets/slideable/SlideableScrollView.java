/*
 * ScrollView that moves sideways by a fraction of its width in the same way as the other layouts
 * here: every constructor binds a new controller to this view, and both fraction accessors pass
 * straight through to it, which also covers a width not yet measured.
 */
package com.taldatra.app.widgets.slideable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SlideableScrollView extends ScrollView implements SlideableIf {

    private SlideableController mController;

    public SlideableScrollView(Context context) {
        super(context);
        mController = new SlideableController(this);
    }

    public SlideableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mController = new SlideableController(this);

    }


    public SlideableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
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
