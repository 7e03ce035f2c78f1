/*
 * Each screen returns its own keys, so list screens keep their scroll positions apart in the
 * stored preferences.
 */
package com.taldatra.app.fragments;

/**
 * A list screen: the id of the loader that fills it and the preference keys under which its
 * scroll position (top item id, pixel offset, stack-from-end) is kept between visits.
 */
public interface IfListFragment {
    int getLoaderId();

    String getListViewPosIdString();

    String getListViewPosTopString();

    String getListViewStackFromEnd();
}
