/*
 * Called with the extended map rather than the library's, once the map is ready.
 */
package com.androidmapsextensions;

/**
 * Receives the extended map once the map view's map is ready.
 */
public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
