/*
 * Play services' TileOverlayOptions also has visible and fadeIn; this stub has neither.
 */
package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' TileOverlayOptions: the tile provider, z-index and transparency a tile overlay is added with. */
public final class TileOverlayOptions {
    private TileProvider mTileProvider;
    private float mZIndex = 0;
    private float mTransparency = 0;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        mTransparency = transparency;
        return this;
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public float getTransparency() {
        return mTransparency;
    }
}
