/*
 * Marker API of the extended map: the library marker's properties plus the app's own id, icon size
 * in dp, position time and accuracy, and the clustering zoom range. The optional id is how the map
 * finds a marker again for updates, visibility changes and removal.
 */
package com.androidmapsextensions;

import android.util.Pair;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * A marker on the extended map. It may be changed from any thread; what the map shows follows on
 * the main thread. Whether it is shown depends on its own visibility and, through clustering, on
 * the zoom.
 */
public interface Marker {

	long getOptionalId();

	void setOptionalId(long optionalId);

	LatLng getPosition();

	void setPosition(LatLng position);

	String getTitle();

	void setTitle(String title);

	String getSnippet();

	void setSnippet(String snippet);

	void setIcon(BitmapDescriptor icon);

	/**
	 * The icon as the app keeps it for itself, apart from the icon shown.
	 */
	void setIconDescriptor(BitmapDescriptor iconDescriptor);

	int getIconWidthDp();

	void setIconWidthDp(int iconWidthDp);

	int getIconHeightDp();

	void setIconHeightDp(int iconHeightDp);

	float getAnchorU();

	float getAnchorV();

	void setInfoWindowAnchor(float u, float v);

	float getRotation();

	void setRotation(float rotation);

	long getPositionTime();

	double getPositionAccuracy();

	boolean isVisible();

	/**
	 * Visible is only the first condition: a visible marker is still hidden at zooms outside its
	 * clustering range.
	 */
	void setVisible(boolean visible);

	/**
	 * The zoom range (times TaldaTraClusterer.ZOOM_INT_MULTIPLE, max exclusive) in which
	 * clustering shows the marker, or null before it has been worked out.
	 */
	Pair<Integer, Integer> getMinMaxZoomRendered();

	void showInfoWindow();

	void hideInfoWindow();

	boolean isInfoWindowShown();

	void remove();

	/**
	 * Makes the map show the marker's current state; runs on the main thread.
	 */
	void refresh();
}
