package com.google.firebase.analytics;

import android.content.Context;

/** Stand-in for Firebase's FirebaseAnalytics (no analytics service here): one instance per app, which records nothing. */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    /**
     * The Firebase class also has logEvent; this stub has none.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }
}
