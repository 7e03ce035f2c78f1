package com.firebase.jobdispatcher;

import android.content.Context;

/** Stand-in for Firebase JobDispatcher's GooglePlayDriver: names the app whose job services FirebaseJobDispatcher runs. */
public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        // Only the application context is kept here; the library's driver schedules jobs through
        // Google Play services, which this stub never contacts.
        this.context = context.getApplicationContext();
    }
}
