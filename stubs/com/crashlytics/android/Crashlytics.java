/*
 * Unlike Crashlytics, a crash is neither stored nor sent anywhere: it reaches Logcat, then the
 * previously set handler.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (no crash-report service here): keeps the user that reports would name
 * and, once started by Fabric, logs uncaught exceptions with that user before the default handler
 * runs.
 */
public class Crashlytics extends Kit {
    private static volatile String sUserIdentifier;
    private static volatile String sUserName;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void setUserName(String name) {
        sUserName = name;
    }

    @Override
    protected void onStart() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Crashlytics", "crash for user " + sUserIdentifier + " (" + sUserName + ") on " + t.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
