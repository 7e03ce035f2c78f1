/*
 * Three callbacks a registering task needs from its host screen; getActivity matches Fragment's
 * own method, so fragments satisfy it unchanged.
 */
package com.taldatra.app.fragments;

import android.app.Activity;

/**
 * What RegisterWithHAMPTask reports to while it registers an account: the progress shown during
 * the call, and success at its end.
 */
public interface ProgressBarFragmentIf {
    Activity getActivity();

    void hideProgressDialog();

    void success();
}
