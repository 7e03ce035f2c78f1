/*
 * Holds one location fix and the signal-strength reading paired with it. SSLManager creates one
 * per kept reading and queues it, and dumpQueueToDB turns each into one row. The fields are set
 * once and never replaced.
 */
package com.taldatra.app.services.signalstrengthlogger;

import android.location.Location;
import android.telephony.SignalStrength;

public class LogQueueMember {
    private final Location mLocation;
    private final SignalStrength mSignalStrength;

    LogQueueMember( Location location, SignalStrength signalStrength) {
        this.mLocation = location;
        this.mSignalStrength = signalStrength;
    }

    public Location getLocation() {
        return mLocation;
    }
    public SignalStrength getSignalStrength() {
        return mSignalStrength;
    }

    @Override
    public String toString() {
        // Used in SSLManager's log message; string concatenation prints "null" for a missing part
        // instead of throwing.
        return mLocation + " " + mSignalStrength;
    }

}
