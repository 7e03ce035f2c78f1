package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' TileOverlay: a tile layer the map keeps in memory (the stand-in map draws no tiles). */
public final class TileOverlay {
    private final MapContents mContents;
    private final TileProvider mTileProvider;
    /**
     * Play services' TileOverlay can read and change these and its visibility; this stub fixes
     * them at creation.
     */
    private final float mZIndex;
    private final float mTransparency;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(MapContents contents, TileOverlayOptions o) {
        if (o.getTileProvider() == null) {
            throw new IllegalArgumentException("no tile provider in tile overlay options");
        }
        mContents = contents;
        mTileProvider = o.getTileProvider();
        mZIndex = o.getZIndex();
        mTransparency = o.getTransparency();
    }

    public void remove() {
        mContents.remove(this);
    }

    /** Nothing is cached: the stand-in map fetches no tiles. */
    public void clearTileCache() {
    }

    @Override
    public String toString() {
        return "TileOverlay{provider=" + mTileProvider + ", zIndex=" + mZIndex + ", transparency=" + mTransparency + "}";
    }
}
