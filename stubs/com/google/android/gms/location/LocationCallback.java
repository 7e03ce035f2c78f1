package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationCallback: told each batch of new fixes. */
public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
