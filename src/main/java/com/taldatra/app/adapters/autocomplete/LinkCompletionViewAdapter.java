/*
 * Completion adapter for link items. It always shows the row icon and inflates the link picker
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

public class LinkCompletionViewAdapter extends ItemCompletionViewAdapter {
    public LinkCompletionViewAdapter(final Activity activity, @LayoutRes final int layoutRes, List<Item> links, ItemTokenView completionView) {
        super(activity, layoutRes, links, completionView);
    }

    @Override
    public boolean showIcon() {
        return true;
    }

    @LayoutRes
    @Override
    public int getDropdownLayoutRes() {
        return R.layout.link_picker_listitem;
    }

}
