package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnSuccessListener: told a Task's result when it succeeds. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
