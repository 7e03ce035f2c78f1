package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** Stand-in for Google Play services' Status: a status code and, when the user can fix it, the screen that does. */
public final class Status implements Result {
    private final int mStatusCode;
    private final String mMessage;
    private final PendingIntent mResolution;

    public Status(int statusCode) {
        this(statusCode, null, null);
    }

    public Status(int statusCode, String message, PendingIntent resolution) {
        mStatusCode = statusCode;
        mMessage = message;
        mResolution = resolution;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only this exact code counts here, while the real Status counts every code at or below
        // SUCCESS, such as SUCCESS_CACHE, as success.
        return mStatusCode == CommonStatusCodes.SUCCESS;
    }

    public boolean isCanceled() {
        return mStatusCode == CommonStatusCodes.CANCELED;
    }

    public boolean isInterrupted() {
        return mStatusCode == CommonStatusCodes.INTERRUPTED;
    }

    /** Opens the resolution screen; its answer comes back to the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (mResolution != null) {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", message=" + mMessage + ", resolution=" + mResolution + "}";
    }
}
