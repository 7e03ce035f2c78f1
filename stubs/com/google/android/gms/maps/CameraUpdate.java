package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for Google Play services' CameraUpdate: a change of camera, worked out against the map when applied. */
public final class CameraUpdate {

    /** Works out the new camera from the current one and the map's size (pixels) and padding. */
    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
