package com.google.android.gms.maps;

/** Stand-in for Google Play services' OnMapReadyCallback: receives the map from MapView.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
