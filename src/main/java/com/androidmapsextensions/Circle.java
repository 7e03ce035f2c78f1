/*
 * Forwards every call to the maps library circle it holds and keeps no state of its own, so
 * getters read straight from the library object.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * A circle on the extended map, changed through the maps library's circle it wraps.
 */
public class Circle {

	private final com.google.android.gms.maps.model.Circle mReal;

	/**
	 * Made by the map when the shape is added.
	 */
	public Circle(com.google.android.gms.maps.model.Circle real) {
		mReal = real;
	}

	public LatLng getCenter() {
		return mReal.getCenter();
	}

	public void setCenter(LatLng center) {
		mReal.setCenter(center);
	}

	public double getRadius() {
		return mReal.getRadius();
	}

	public void setRadius(double radius) {
		mReal.setRadius(radius);
	}

	public void remove() {
		mReal.remove();
	}
}
