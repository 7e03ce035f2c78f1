/*
 * Declares the map API the app works with: the library's camera, settings, shapes and listener
 * types passed through, plus marker calls built around an optional id and clustering. The listener
 * interfaces mirror the library's own so that callers receive this package's Marker and Polyline
 * rather than the library types. Bulk calls exist so that many marker changes cost one clustering
 * run instead of one run each.
 */
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Collection;
import java.util.List;

/**
 * The map the app draws on: the maps library's map (getReal) plus markers that carry the app's
 * data and are clustered. Within each cluster group the markers get a zoom range from
 * TaldaTraClusterer and show only inside it, so that markers do not pile up; group -1 is never
 * clustered. Markers may be added, changed and removed from any thread, singly or in bulk.
 */
public interface GoogleMap {

	/**
	 * Same values as the library's constants, so a type given to setMapType or read from
	 * getMapType means the same to both.
	 */
	int MAP_TYPE_NONE = com.google.android.gms.maps.GoogleMap.MAP_TYPE_NONE;
	int MAP_TYPE_NORMAL = com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL;
	int MAP_TYPE_SATELLITE = com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE;
	int MAP_TYPE_TERRAIN = com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN;
	int MAP_TYPE_HYBRID = com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID;

	interface OnMapClickListener {
		void onMapClick(LatLng position);
	}

	interface OnMapLongClickListener {
		void onMapLongClick(LatLng position);
	}

	interface OnMarkerClickListener {
		/**
		 * True if the click was handled; otherwise the map opens the info window and centres the
		 * marker.
		 */
		boolean onMarkerClick(Marker marker);
	}

	interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	interface OnPolylineClickListener {
		void onPolylineClick(Polyline polyline);
	}

	/**
	 * Called after the map has re-run cameraChanged, so markers already match the new zoom when
	 * the listener runs.
	 */
	interface OnCameraChangeListener {
		void onCameraChange(CameraPosition cameraPosition);
	}

	interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/**
	 * Markers added straight to this library map are unknown to the extended map: taps on them are
	 * reported as handled without reaching the marker click listener.
	 */
	com.google.android.gms.maps.GoogleMap getReal();

	/**
	 * A marker outside group -1 starts a clustering run of its own, so adding many markers is
	 * cheaper through the bulk calls.
	 */
	Marker addMarker(MarkerOptions options);

	/**
	 * Same as bulkAddRemoveUpdateMarker with nothing to remove or update; a clustering already
	 * running is allowed to finish first.
	 */
	List<Marker> bulkAddMarker(List<MarkerOptions> options);

	/**
	 * Removes, then updates (the markers with the options' ids), then adds, and clusters once for
	 * all. Returns the added markers in the order of markerOptionsToAdd. interruptIfClustering
	 * drops a clustering still running instead of waiting for it.
	 */
	List<Marker> bulkAddRemoveUpdateMarker(List<MarkerOptions> markerOptionsToAdd, List<Marker> markersToRemove,
			Collection<MarkerOptions> markersToUpdate, boolean interruptIfClustering);

	/**
	 * Markers not made by this map are skipped; one clustering run follows for the whole list.
	 */
	void bulkRemoveMarker(List<Marker> markers);

	/**
	 * Shows and hides markers by id.
	 */
	void bulkChangeVisibility(Collection<Long> toShow, Collection<Long> toHide);

	/**
	 * Gives every point marker the icon and map priority its attributes call for under the filter
	 * (attribute hash codes).
	 */
	void bulkRefreshIconsWithFilter(Collection<Integer> tagList);

	/**
	 * Removes the marker the map currently finds under this id, if there is one; otherwise nothing
	 * happens.
	 */
	void removeMarker(long optionalId);

	/**
	 * The marker whose info window is open, or whose window opens as soon as it is shown.
	 */
	Marker getMarkerShowingInfoWindowOrPendingShow();

	/**
	 * Shows and hides markers for the current zoom; the map calls it itself when the camera
	 * settles, a view may call it while a gesture runs.
	 */
	void cameraChanged();

	/**
	 * Turns the zoom-dependent showing of markers on or off.
	 */
	void clusterify(boolean enabled);

	/**
	 * Shows the marker at every zoom until the next clustering.
	 */
	void declusterify(Marker marker);

	/**
	 * Shapes are not clustered; they show however the library draws them.
	 */
	Circle addCircle(CircleOptions options);

	Polyline addPolyline(PolylineOptions options);

	TileOverlay addTileOverlay(TileOverlayOptions options);

	/**
	 * A copy of the tile overlays on the map.
	 */
	List<TileOverlay> getTileOverlays();

	CameraPosition getCameraPosition();

	Projection getProjection();

	UiSettings getUiSettings();

	void moveCamera(CameraUpdate update);

	void animateCamera(CameraUpdate update);

	void animateCamera(CameraUpdate update, CancelableCallback callback);

	int getMapType();

	void setMapType(int type);

	void setMyLocationEnabled(boolean enabled);

	/**
	 * A null listener clears the library's listener.
	 */
	void setOnMapClickListener(OnMapClickListener listener);

	void setOnMapLongClickListener(OnMapLongClickListener listener);

	/**
	 * With no listener set, a tap returns false, so the library's default of opening the info
	 * window and centring applies.
	 */
	void setOnMarkerClickListener(OnMarkerClickListener listener);

	void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

	void setOnMarkerDragListener(OnMarkerDragListener listener);

	void setOnCameraChangeListener(OnCameraChangeListener listener);

	void setInfoWindowAdapter(InfoWindowAdapter adapter);
}
