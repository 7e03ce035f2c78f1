/*
 * Adapts the telephony callback to SSLManager: every signal-strength change is passed on to the
 * manager given at construction, which decides whether to log it.
 */
package com.taldatra.app.services.signalstrengthlogger;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class MyPhoneStateListener extends PhoneStateListener {
    private final SSLManager mSSLManager;

    public MyPhoneStateListener(SSLManager sslManager) {
        this.mSSLManager = sslManager;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        mSSLManager.onSignalStrengthsChanged(signalStrength);
    }
}
