/*
 * Writes each option straight into one maps library CircleOptions, created with this object and
 * never replaced. Every setter returns this so calls chain, and addCircle later hands getReal to
 * the library.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * Options of a circle on the extended map; they are handed on to the maps library's options.
 */
public class CircleOptions {

	private final com.google.android.gms.maps.model.CircleOptions mReal = new com.google.android.gms.maps.model.CircleOptions();

	/**
	 * The maps library's options these are written into.
	 */
	public com.google.android.gms.maps.model.CircleOptions getReal() {
		// Always the same instance, so changes made through it and through later setters land in
		// the same options.
		return mReal;
	}

	public CircleOptions center(LatLng center) {
		mReal.center(center);
		return this;
	}

	public CircleOptions radius(double radius) {
		mReal.radius(radius);
		return this;
	}

	public CircleOptions fillColor(int color) {
		mReal.fillColor(color);
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mReal.strokeColor(color);
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		mReal.strokeWidth(width);
		return this;
	}

	public CircleOptions zIndex(float zIndex) {
		mReal.zIndex(zIndex);
		return this;
	}
}
