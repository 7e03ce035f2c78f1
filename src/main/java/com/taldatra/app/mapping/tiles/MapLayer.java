/*
 * Common read-only view of a map layer: id, type, zoom range and visibility.
 */
package com.taldatra.app.mapping.tiles;

public interface MapLayer {

	public long getId();

	public int getMapType();

	public int getMinZoom();

	public int getMaxZoom();

	public boolean isVisible();
}
