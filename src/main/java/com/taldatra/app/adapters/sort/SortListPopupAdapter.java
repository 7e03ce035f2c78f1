/*
 * Supplies the shared sort popup with two choices for the list: mileage and object name. The three
 * arrays are parallel by index and must have equal length. The selection is stored under its own
 * key, LIST_SORT_TYPE, so the list and the feed keep separate sort choices with separate defaults.
 */
package com.taldatra.app.adapters.sort;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.SortEnum;

public class SortListPopupAdapter extends SortPopupAdapterBase {

    private static final String sortTypeSPkey = "LIST_SORT_TYPE";

    @StringRes
    private static final int[] titleres = {
            R.string.sort_by_mileage,
            R.string.sort_by_object_name
    };

    @DrawableRes
    private static final int[] iconres = {
            R.drawable.ic_vertical_align_bottom_grey600_24dp,
            R.drawable.ic_sort_by_alpha_grey600_24dp
    };

    private static final SortEnum[] sortEnum = {
            SortEnum.BY_MILEAGE,
            SortEnum.BY_RECORD_NAME
    };

    private static final SortEnum sortTypeDefault = Constants.LIST_SORT_TYPE_DEFAULT;

    public SortListPopupAdapter(MainActivity context) {
        super(context, titleres, iconres, sortEnum, sortTypeSPkey, sortTypeDefault);
    }

}
