package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** Stand-in for Google Play services' MapsInitializer: the stand-in maps need no set-up, so this answers SUCCESS. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        // Always SUCCESS here; the real initializer can return an error code.
        return ConnectionResult.SUCCESS;
    }
}
