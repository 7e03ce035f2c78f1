/*
 * Forwards every property read and write to the maps library polyline it holds and keeps no state
 * of its own, so two wrappers of the same library polyline see each other's changes.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A polyline on the extended map, changed through the maps library's polyline it wraps.
 */
public class Polyline {

	private final com.google.android.gms.maps.model.Polyline mReal;

	/**
	 * Made by the map when the shape is added.
	 */
	public Polyline(com.google.android.gms.maps.model.Polyline real) {
		mReal = real;
	}

	/**
	 * The wrapped polyline, the one the maps library hands to its click listener.
	 */
	public com.google.android.gms.maps.model.Polyline getReal() {
		return mReal;
	}

	public List<LatLng> getPoints() {
		return mReal.getPoints();
	}

	public void setPoints(List<LatLng> points) {
		mReal.setPoints(points);
	}

	public int getColor() {
		return mReal.getColor();
	}

	public void setColor(int color) {
		mReal.setColor(color);
	}

	public float getWidth() {
		return mReal.getWidth();
	}

	public void setWidth(float width) {
		mReal.setWidth(width);
	}

	public float getZIndex() {
		return mReal.getZIndex();
	}

	public void setZIndex(float zIndex) {
		mReal.setZIndex(zIndex);
	}

	public boolean isVisible() {
		return mReal.isVisible();
	}

	public void setVisible(boolean visible) {
		mReal.setVisible(visible);
	}

	/**
	 * The tag lives on the library polyline, so a click listener on the library map can read it
	 * back from the polyline it is given.
	 */
	public Object getTag() {
		return mReal.getTag();
	}

	public void setTag(Object tag) {
		mReal.setTag(tag);
	}

	public void remove() {
		mReal.remove();
	}
}
