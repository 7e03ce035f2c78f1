/*
 * Supplies the shared sort popup with three choices for the feed: time, hiker name and object
 * name. The title, icon and sort-type arrays are read together by index, so entry i of each must
 * describe the same option; the base constructor throws if their lengths differ. The chosen option
 * is kept under FEED_SORT_TYPE and falls back to the feed default from Constants.
 */
package com.taldatra.app.adapters.sort;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.SortEnum;

public class SortFeedPopupAdapter extends SortPopupAdapterBase {

    private static final String sortTypeSPkey = "FEED_SORT_TYPE";

    @StringRes
    private static final int[] titleres = {
            R.string.sort_by_time,
            R.string.sort_by_hiker_name,
            R.string.sort_by_object_name
    };

    @DrawableRes
    private static final int[] iconres = {
            R.drawable.ic_schedule_grey600_24dp,
            R.drawable.ic_person_grey600_24dp,
            R.drawable.ic_sort_by_alpha_grey600_24dp
    };

    private static final SortEnum[] sortEnum = {
            SortEnum.BY_TIME,
            SortEnum.BY_HIKER_NAME,
            SortEnum.BY_RECORD_NAME
    };

    private static final SortEnum sortTypeDefault = Constants.FEED_SORT_TYPE_DEFAULT;

    public SortFeedPopupAdapter(MainActivity context) {
        super(context, titleres, iconres, sortEnum, sortTypeSPkey, sortTypeDefault);
    }

}
