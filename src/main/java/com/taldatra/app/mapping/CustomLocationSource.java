/*
 * Bridges location fixes into the map's location layer. The map passes a listener to activate, and
 * each later fix given to onLocationChanged is forwarded to that listener. The system
 * LocationManager is looked up once, at construction.
 */
package com.taldatra.app.mapping;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.LocationSource;

public class CustomLocationSource implements LocationSource, com.google.android.gms.location.LocationListener {

	public CustomLocationSource(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private OnLocationChangedListener listener;
	private LocationManager locationManager;

	public void onLocationChanged(Location currentLocation) {
		// Fixes that arrive before activate has stored a listener, or that carry a null location,
		// are dropped.
		if (listener != null && currentLocation != null) {
			listener.onLocationChanged(currentLocation);
		}
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		// Replaces any earlier listener, so only the most recent one receives fixes.
		this.listener = listener; 
		locationManager.getProvider(LocationManager.GPS_PROVIDER); 
		locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
	}
 
	@Override
	public void deactivate() {
	}
}
