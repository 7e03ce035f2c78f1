/*
 * Overrides only styleText, so paging, list replacement and page rebuilding stay as in the parent.
 */
package com.taldatra.app.adapters;

import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.List;

/**
 * The mileages of a location a hiker posted, as shown in the rows of their profile: a touch
 * larger than on a detail page, as the first line of the row.
 */
public class UserLocationMileageTextViewPagerAdapter extends MileageTextViewPagerAdapter {

    public UserLocationMileageTextViewPagerAdapter(ViewPager viewPager, List<CharSequence> list) {
        super(viewPager, list);
    }

    @Override
    protected void styleText(TextView tv) {
        // 15sp against the parent's 14; the colour is the same.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(0xFF263238);
    }
}
