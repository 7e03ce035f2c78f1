/*
 * getActivity and startActivityForResult match Fragment's own methods, so a Fragment satisfies
 * them as it is; onSuccess is the only addition.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.content.Intent;

/**
 * A fragment or dialog that hosts a LoginHandler: it starts the sign-in activity, hands its result
 * back, and hears of a successful login.
 */
public interface LoginHandlingFragment {
    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);

    void onSuccess();
}
