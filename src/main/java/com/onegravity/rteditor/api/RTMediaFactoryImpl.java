/*
 * Holds the external-storage choice together with an application context.
 */
package com.onegravity.rteditor.api;

import android.content.Context;

/**
 * The editor's media storage settings: whether media it stores go to external storage. The
 * editor here stores no media of its own, so the settings are only kept.
 */
public class RTMediaFactoryImpl {

    private final Context mContext;
    private final boolean mExternalStorage;

    public RTMediaFactoryImpl(Context context, boolean externalStorage) {
        // The application context avoids holding an activity.
        mContext = context.getApplicationContext();
        mExternalStorage = externalStorage;
    }
}
