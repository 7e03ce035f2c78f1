/*
 * Bundles what the editor needs from its host; getActivity and showDialog pass through to
 * RTProxyImpl, which decides whether the activity is still usable.
 */
package com.onegravity.rteditor.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * What the editor needs from its host: the application context, the activity (through the proxy)
 * and the media storage settings (the media factory).
 */
public class RTApi {

    private final Context mAppContext;
    private final RTProxyImpl mRTProxy;
    private final RTMediaFactoryImpl mMediaFactory;

    public RTApi(Context context, RTProxyImpl rtProxy, RTMediaFactoryImpl mediaFactory) {
        // The application context is kept, so holding an RTApi does not hold an activity.
        mAppContext = context.getApplicationContext();
        mRTProxy = rtProxy;
        mMediaFactory = mediaFactory;
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * Null when the activity is gone; callers then show nothing.
     */
    public Activity getActivity() {
        return mRTProxy.getActivity();
    }

    public void showDialog(Dialog dialog) {
        // The dialog is shown only while the proxy's activity is alive and not finishing.
        mRTProxy.showDialog(dialog);
    }
}
