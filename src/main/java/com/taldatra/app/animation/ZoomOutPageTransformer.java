/*
 * For each visible page, shrinks it with distance from the centre down to a floor, shifts it
 * sideways to close the gap the shrinking leaves, and maps the scale linearly onto opacity.
 */
package com.taldatra.app.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pager transition in which the pages moving off and on shrink and fade a little, so that the
 * page that lands in the middle stands out from its neighbours.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    /**
     * @param position the page's place relative to the centre: 0 centred, -1 one page to the left,
     *                 1 one page to the right
     */
    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // out of sight
            page.setAlpha(0f);
            return;
        }
        // Example: position 0.1 gives scale 0.9; from 0.15 outward the 0.85 floor applies.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        int width = page.getWidth();
        int height = page.getHeight();
        float vertMargin = height * (1 - scale) / 2;
        float horzMargin = width * (1 - scale) / 2;
        // Pull the shrunken page towards the centre, so the gap between pages stays small.
        if (position < 0) {
            page.setTranslationX(horzMargin - vertMargin / 2);
        } else {
            page.setTranslationX(-horzMargin + vertMargin / 2);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Scale 0.85 maps to alpha 0.5 and scale 1 to alpha 1; at 0.9 this gives 0.5 + (0.05 /
        // 0.15) * 0.5, about 0.67.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
