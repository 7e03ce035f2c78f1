/*
 * Trail picker page for the intro pager; it differs from its base only in using the
 * intro3_picktrail layout.
 */
package com.taldatra.app.intro;

import com.taldatra.app.R;

public final class IntroFragmentTrailPicker extends FragmentTrailPicker {

    @Override public int layoutResourceId() {
        return R.layout.intro3_picktrail;
    }

    public static IntroFragmentTrailPicker newInstance() {
        IntroFragmentTrailPicker intro = new IntroFragmentTrailPicker();
        return intro;
    }

}
