/*
 * Completion adapter for hiker items. It always shows the row icon and inflates the hiker
 * list-item layout for dropdown rows, while the base ItemCompletionViewAdapter handles name
 * highlighting, icon choice by offer type, and filtering.
 */
package com.taldatra.app.adapters.autocomplete;

import android.app.Activity;
import android.support.annotation.LayoutRes;

import com.taldatra.app.R;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.ItemTokenView;

import java.util.List;

public class HikerCompletionViewAdapter extends ItemCompletionViewAdapter {
    public HikerCompletionViewAdapter(final Activity activity, @LayoutRes final int layoutRes, List<Item> hikers, ItemTokenView completionView) {
        super(activity, layoutRes, hikers, completionView);
    }

    @Override
    public boolean showIcon() {
        return true;
    }

    @LayoutRes
    @Override
    public int getDropdownLayoutRes() {
        return R.layout.hiker_listitem;
    }

}
