/*
 * Flip-in-from-top RecyclerView item animator whose second constructor swaps the inherited
 * mInterpolator for the one given.
 */
package com.taldatra.app.animation;

import android.view.animation.Interpolator;

import jp.wasabeef.recyclerview.animators.FlipInTopXAnimator;

public class MyFlipInTopXAnimator extends FlipInTopXAnimator {

    public MyFlipInTopXAnimator() {
        super();
    }

    public MyFlipInTopXAnimator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

}
