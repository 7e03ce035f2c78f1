/*
 * Implemented by activities that run the trail picker. The picker reports the trail in view
 * through setActiveTrail, billing starts with initializeIab and is reached through getIabHandler,
 * and trailSelectionConfirmed ends the picking step.
 */
package com.taldatra.app.intro;

import android.app.Activity;

import com.taldatra.hamp.type.Selector;

/**
 * An activity that hosts the trail picker and in-app billing (the intro and the main activity):
 * it owns the IabHandler and is told when a trail has been picked and confirmed.
 */
public interface IabActivity {

    /**
     * Gives the implementing Activity to code that holds only this interface.
     */
    Activity getActivity();

    /** The trail shown in the picker's pager, the one a click would select. */
    void setActiveTrail(Selector selector);

    /** Creates a new IabHandler, which sets up billing and queries the inventory. */
    void initializeIab();

    IabHandler getIabHandler();

    /** The picked trail is now the selected one; move on from the picker. */
    void trailSelectionConfirmed();
}
