package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnFailureListener: told a Task's exception when it fails. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
