package com.taldatra.app.adapters.navdrawer;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of the navigation drawer: the header with the profile, or a screen to switch to.
 */
public interface NavDrawerItem {

    /**
     * @return the ordinal of this row's NavDrawerListAdapter.RowType
     */
    int getViewType();

    /**
     * @return the row's view, reusing convertView when it is not null
     */
    View getView(LayoutInflater inflater, View convertView);
}
