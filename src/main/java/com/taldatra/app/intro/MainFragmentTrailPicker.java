/*
 * Trail picker for the main activity, shown with the main_activity_picktrail layout.
 */
package com.taldatra.app.intro;

import com.taldatra.app.R;

public final class MainFragmentTrailPicker extends FragmentTrailPicker {

    @Override public int layoutResourceId() {
        return R.layout.main_activity_picktrail;
    }
}
