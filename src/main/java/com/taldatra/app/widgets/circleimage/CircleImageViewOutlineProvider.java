/*
 * Supplies a circular outline for an ImageView: the largest square centred in its padded content
 * area, grown on every side by a shadow margin of 2 scaled by MainActivity.sDensity, with a corner
 * radius of half its width.
 */
package com.taldatra.app.widgets.circleimage;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.taldatra.app.activity.MainActivity;

public class CircleImageViewOutlineProvider extends ViewOutlineProvider {
    private ImageView mCiv;


    public CircleImageViewOutlineProvider(ImageView civ) {
        mCiv = civ;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        Rect bounds = calculateBounds();
        outline.setRoundRect(bounds, bounds.width()/2);
    }

    private Rect calculateBounds() {
        // Example: a 100x80 view without padding and sDensity 2 gives side 80, left 10, top 0 and
        // margin 4, so Rect(6, -4, 94, 84) with radius 44.
        int   SHADOW_SIZE          = (int)(MainActivity.sDensity * 2.0f);
        int   availableWidth       = mCiv.getWidth() - mCiv.getPaddingLeft() - mCiv.getPaddingRight();
        int   availableHeight      = mCiv.getHeight() - mCiv.getPaddingTop() - mCiv.getPaddingBottom();
        int sideLength = Math.min(availableWidth, availableHeight);
        int   left                 = mCiv.getPaddingLeft() + (int) ((availableWidth - sideLength) / 2f);
        int   top                  = mCiv.getPaddingTop() + (int) ((availableHeight - sideLength) / 2f);
        return new Rect(left - SHADOW_SIZE, top - SHADOW_SIZE, left + sideLength + SHADOW_SIZE, top + sideLength + SHADOW_SIZE);
    }
}
