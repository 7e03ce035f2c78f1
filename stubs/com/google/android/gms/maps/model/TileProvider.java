package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' TileProvider: hands out the tile at x, y, zoom, or NO_TILE where there is none. */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
