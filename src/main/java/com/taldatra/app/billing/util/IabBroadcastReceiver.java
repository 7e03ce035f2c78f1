/*
 * Forwards each broadcast it receives to one listener as a bare notification. The intent and
 * context are never read, so which broadcasts arrive depends only on how the receiver is
 * registered.
 */
package com.taldatra.app.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast (a purchase made or refunded while the app
 * runs) and tells its listener, which then queries the inventory again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /** Told of each purchases-updated broadcast. */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constructor accepts null; broadcasts are then dropped.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
