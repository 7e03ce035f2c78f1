/*
 * Holds the host activity weakly and gates dialogs on it: showDialog shows a dialog only while
 * getActivity still finds the activity referenced and not finishing.
 */
package com.onegravity.rteditor.api;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;

/**
 * The editor's link to the activity it lives in: it shows the editor's dialogs there. The
 * activity is held weakly so a kept editor does not keep a finished activity alive.
 */
public class RTProxyImpl {

    private final WeakReference<Activity> mActivity;

    public RTProxyImpl(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Returns null once the activity is gone or finishing, so no dialog is shown on a dead window.
     */
    Activity getActivity() {
        Activity activity = mActivity.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    void showDialog(Dialog dialog) {
        // Otherwise the dialog is dropped without being queued or shown later.
        if (getActivity() != null) {
            dialog.show();
        }
    }
}
