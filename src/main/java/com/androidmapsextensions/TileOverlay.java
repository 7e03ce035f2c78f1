/*
 * Wraps a library tile overlay together with a callback from the map that drops this wrapper from
 * the map's overlay list.
 */
package com.androidmapsextensions;

/**
 * A tile overlay on the extended map. Removing it also drops it from the map's list of overlays.
 */
public class TileOverlay {

	private final com.google.android.gms.maps.model.TileOverlay mReal;
	private final Runnable mOnRemove;

	/**
	 * Made by the map when the shape is added.
	 */
	public TileOverlay(com.google.android.gms.maps.model.TileOverlay real, Runnable onRemove) {
		mReal = real;
		mOnRemove = onRemove;
	}

	public void remove() {
		// The library overlay goes first, then the map's list entry, so getTileOverlays no longer
		// returns this overlay afterwards.
		mReal.remove();
		mOnRemove.run();
	}

	/**
	 * Makes the overlay ask its provider for its tiles again.
	 */
	public void clearTileCache() {
		mReal.clearTileCache();
	}
}
