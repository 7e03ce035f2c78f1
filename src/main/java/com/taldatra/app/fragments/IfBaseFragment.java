/*
 * Contract that each app fragment fills in: layout, menu and title resources, level and number,
 * login requirement, toolbar setup, and background and toolbar colours.
 */
package com.taldatra.app.fragments;

import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;

public interface IfBaseFragment {
    @LayoutRes
    int layoutResourceId();
    @MenuRes
    int menuResourceId();
    @StringRes
    int titleResourceId();
    int fragmentLevel();
    int fragmentNumber();
    boolean loggedInUsersOnly();
    void prepareActionBar();
    @ColorRes
    int backgroundColor();
    @ColorRes
    int toolbarBackgroundColor();
}
