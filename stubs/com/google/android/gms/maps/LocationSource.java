package com.google.android.gms.maps;

import android.location.Location;

/** Stand-in for Google Play services' LocationSource: a source of fixes for a map's my-location layer. */
public interface LocationSource {

    /** Receives the source's fixes. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
