/*
 * Places a view horizontally at a fraction of its own width and reads that fraction back from the
 * view's x. Until layout gives the view a width, a set waits for a one-shot pre-draw listener that
 * retries it.
 */
package com.taldatra.app.widgets.slideable;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Positions a view horizontally as a fraction of its own width.
 */
class SlideableController {

    private View mView;

    private float xFraction = 0;
    private float width = 0;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    SlideableController(View view) {
        mView = view;
    }

    public float getXfraction() {
        if (width == 0) width = mView.getWidth();
        // Computed from the live x, not the stored fraction, and 0 while no width is known.
        return (width != 0) ? (mView.getX() / width) : 0;
    }

    public void setXfraction(float fraction) {
        xFraction = fraction;
        if (width == 0) width = mView.getWidth(); // width is not set yet
        if (width == 0) { // width is still not set yet
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        // Retries with the stored field, so only the last fraction set before that
                        // draw is applied.
                        setXfraction(xFraction);
                        return true;
                    }
                };
                mView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // A width of 400 and a fraction of 0.5 give x 200.
            float translationX = width * fraction;
            mView.setX(translationX);
        }
    }

}
