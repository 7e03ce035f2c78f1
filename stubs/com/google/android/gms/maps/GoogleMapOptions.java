package com.google.android.gms.maps;

/** Stand-in for Google Play services' GoogleMapOptions: options a MapView may be made with (none are set by the callers). */
public final class GoogleMapOptions {
}
