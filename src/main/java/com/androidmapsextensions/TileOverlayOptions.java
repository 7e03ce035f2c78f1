/*
 * Writes each option into one maps library TileOverlayOptions that lives as long as this object.
 * Setters return this for chaining, and addTileOverlay passes getReal to the library.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.TileProvider;

/**
 * Options of a tile overlay on the extended map; they are handed on to the maps library's
 * options.
 */
public class TileOverlayOptions {

	private final com.google.android.gms.maps.model.TileOverlayOptions mReal = new com.google.android.gms.maps.model.TileOverlayOptions();

	/**
	 * The maps library's options these are written into.
	 */
	public com.google.android.gms.maps.model.TileOverlayOptions getReal() {
		return mReal;
	}

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		mReal.tileProvider(tileProvider);
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		mReal.zIndex(zIndex);
		return this;
	}

	/**
	 * 0 is opaque, 1 fully transparent.
	 */
	public TileOverlayOptions transparency(float transparency) {
		// Passed through unchecked: 0.25 lets a quarter of the map beneath show through.
		mReal.transparency(transparency);
		return this;
	}
}
