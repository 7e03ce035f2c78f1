package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Play services' analytics Tracker: there is no analytics service to send
 * hits to, so each hit is written to the log under the tag GAv4 with the tracking id.
 */
public class Tracker {
    private final String mTrackingId;
    private boolean mAdvertisingIdCollection = false;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // This only changes the log line, while a real tracker would then collect the advertising
        // id.
        mAdvertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.i("GAv4", "hit for " + mTrackingId + (mAdvertisingIdCollection ? " (with advertising id)" : "") + ": " + hit);
    }
}
